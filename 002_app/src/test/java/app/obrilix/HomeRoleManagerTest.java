package app.obrilix;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.role.RoleManager;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** MainActivity's create/resume/new-intent hook: the guard follows the home role or a home start. */
@RunWith(RobolectricTestRunner.class)
public class HomeRoleManagerTest {

    @Test
    public void guardFollowsHomeRoleAndHomeIntent() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        HomeRoleManager.update(activity);
        assertFalse(HomeRoleManager.guardActive);

        shadowOf(activity.getSystemService(RoleManager.class)).addHeldRole(RoleManager.ROLE_HOME);
        HomeRoleManager.update(activity);
        assertTrue(HomeRoleManager.guardActive);

        shadowOf(activity.getSystemService(RoleManager.class)).removeHeldRole(RoleManager.ROLE_HOME);
        activity.setIntent(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME));
        HomeRoleManager.update(activity);
        assertTrue(HomeRoleManager.guardActive);
    }
}
