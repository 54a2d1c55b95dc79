/*
 * Starts a bare activity under the app's test runner and takes the genre repository from that
 * activity's component in the process-wide ComponentManager. It then blocks on the first reply for
 * page 0 with two genres and checks success, the count and the first genre's name.
 */
package com.zenvivex.patephone.di;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.zenvivex.patephone.AppTestRunner;
import com.zenvivex.patephone.model.GenresResponse;
import com.zenvivex.patephone.repository.GenreRepository;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;

/** The application's start builds the Dagger graph; its genre repository reads the server. */
@RunWith(AppTestRunner.class)
public class ComponentManagerTest {
    @Test
    public void graphBuiltAtStartFetchesGenresFromServer() {
        Activity activity = Robolectric.buildActivity(Activity.class).create().get();
        GenreRepository repository = ComponentManager.Companion.getInstance().getActivityComponent(activity).getGenreRepository();
        // blockingFirst holds the test thread until the observable's first emission, so the
        // server's reply has been mapped before any assertion runs.
        GenresResponse response = repository.getGenres(0, 2).blockingFirst();
        assertTrue(response.isSuccess());
        assertEquals(2, response.getGenres().size());
        assertEquals("Fiction", response.getGenres().get(0).getName());
    }
}
