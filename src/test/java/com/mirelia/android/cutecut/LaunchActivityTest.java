/*
 * Drives the splash LaunchActivity through its storage permission answer and checks what it copies
 * and what it starts. launch grants or denies the permission, feeds the answer to the activity,
 * and waits up to five seconds for the splash to finish. It then skips started intents that have
 * no component to find the next screen. The tests cover allow, deny, deny then allow, and a second
 * launch after the example was deleted.
 */
package com.mirelia.android.cutecut;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;

import com.mirelia.android.cutecut.aveditor.ProjectManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class LaunchActivityTest
{
    private static final String[] PERMISSIONS = {Manifest.permission.WRITE_EXTERNAL_STORAGE};

    @Before
    public void setUp() throws Exception
    {
        SystemFonts.install();
    }

    /**
     * Starts the splash, answers the permission dialog as a user would, and waits for the splash
     * to finish. Returns the intent of the activity it started, or null.
     */
    static Intent launch(boolean allow) throws InterruptedException
    {
        LaunchActivity activity = Robolectric.buildActivity(LaunchActivity.class).setup().get();
        // The permission is granted before the answer is delivered, so any later permission check
        // by the activity agrees with the answer.
        if (allow)
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(PERMISSIONS);
        activity.onRequestPermissionsResult(1, PERMISSIONS, new int[]{allow ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED});
        // Up to 100 rounds of 50 ms, idling the main looper each time, since the splash finishes
        // only after work handed back to that looper.
        for (int wait = 0; wait < 100 && !activity.isFinishing(); wait++)
        {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(activity.isFinishing());
        // The first started intent is the permission request itself.
        Intent next;
        // Skips every started intent without a component; when none is left, as after a deny, null
        // is returned.
        while ((next = shadowOf(activity).getNextStartedActivity()) != null && next.getComponent() == null)
            ;
        return next;
    }

    private File example()
    {
        return new File(ProjectManager.projectsDirectory(RuntimeEnvironment.getApplication()), "Example/project.xml");
    }

    @Test
    public void firstLaunchWithAllowCopiesTheExampleAndOpensTheProjectList() throws Exception
    {
        Intent next = launch(true);

        assertEquals(ProjectActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(example().exists());
        // A ".nomedia" file is also expected in the projects folder once the example is copied.
        assertTrue(new File(ProjectManager.projectsDirectory(RuntimeEnvironment.getApplication()), ".nomedia").exists());
    }

    @Test
    public void denyFinishesWithoutCopying() throws Exception
    {
        assertNull(launch(false));
        assertFalse(example().exists());
    }

    @Test
    public void aFirstLaunchDeniedCopiesTheExampleOnceAllowed() throws Exception
    {
        launch(false);
        // The second launch, now allowed, must still copy the example that the denied first launch
        // never wrote.
        launch(true);

        assertTrue(example().exists());
        assertTrue(new File(ProjectManager.projectsDirectory(RuntimeEnvironment.getApplication()), ".nomedia").exists());
    }

    @Test
    public void secondLaunchCopiesNothingAgain() throws Exception
    {
        launch(true);
        // Deleting the copied example shows whether the second launch copies it again; it must
        // not.
        assertTrue(example().delete());

        Intent next = launch(true);

        assertEquals(ProjectActivity.class.getName(), next.getComponent().getClassName());
        assertFalse(example().exists());
    }
}
