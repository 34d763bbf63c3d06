package app.vision;

/**
 * One drawable primitive of the vehicle model in world space: positions and normals (xyz each),
 * indices, its material's base colour and its center, which DepthComparator sorts by.
 */
public final class ModelNode {
    public String name;
    public String material;
    public float[] positions;
    public float[] normals;
    public int[] indices;
    public float[] baseColor = {1f, 1f, 1f, 1f};
    public float[] emissive = {0f, 0f, 0f};
    public boolean transparent;
    public final float[] center = new float[3];
    public int vertexBuffer;
    public int indexBuffer;
}
