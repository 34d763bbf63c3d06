// Stand-in for Flutter's RenderMode.
package embedding;

public enum RenderMode { surface, texture, image }
