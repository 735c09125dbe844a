/*
 * Goes through every nested class of R by reflection and asks the packaged resources for the id of
 * each field's name. Each name that is found must have the same id as the R field. The set of
 * resource types with at least one match must be exactly the nine listed.
 */
package org.welnotec.org.messenger;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.content.res.Resources;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.Set;
import java.util.TreeSet;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** The packaged resources give each name the project defines the id the committed R gives it. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ResourceIdsTest {

    @Test
    public void packagedIdsMatchCommittedR() throws Exception {
        Resources res = RuntimeEnvironment.getApplication().getResources();
        Set<String> typesFound = new TreeSet<>();
        for (Class<?> type : R.class.getDeclaredClasses()) {
            String typeName = type.getSimpleName();
            // styleable holds int arrays and attribute indexes, not resource ids, so getInt could
            // not compare them.
            if (typeName.equals("styleable")) {
                continue;
            }
            for (Field field : type.getFields()) {
                // Style names with dots become underscores in R fields, so they are turned back
                // into dots before the lookup.
                String name = typeName.equals("style") ? field.getName().replace('_', '.') : field.getName();
                int id = res.getIdentifier(name, typeName, "org.welnotec.org.messenger");
                // Names the package does not define give 0 and are skipped, so only names it has
                // are compared.
                if (id != 0) {
                    assertEquals(typeName + "/" + name, field.getInt(null), id);
                    typesFound.add(typeName);
                }
            }
        }
        // A type in which no name was found would be missing here, which makes the test fail.
        assertEquals(new TreeSet<>(Arrays.asList("array", "bool", "color", "drawable", "id", "layout", "menu", "string", "style")), typesFound);
    }
}
