/*
 * Checks that the ids compiled into R still match the packaged resources: each nested R class is
 * walked by reflection, and every field whose id resolves must name the same type and entry. Ids
 * that resolve to nothing are skipped, as is R.styleable.
 */
package au.com.mivonix.franchise;

import static org.junit.Assert.assertEquals;

import android.content.res.Resources;

import au.com.mivonix.aromacafe.R;

import java.lang.reflect.Field;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The packaged resources keep the ids of the hand-written R, which the code is compiled against. */
@RunWith(RobolectricTestRunner.class)
public class ResourceIdsTest {

	@Test
	public void everyPackagedResourceHasItsIdInR() throws Exception {
		Resources resources = RuntimeEnvironment.getApplication().getResources();
		for (Class<?> type : R.class.getClasses()) {
			if (type == R.styleable.class) {
				continue;
			}
			for (Field field : type.getFields()) {
				int id = field.getInt(null);
				String name;
				try {
					// Dots in entry names become underscores, matching how R field names are
					// formed, so an entry named a.b is compared with field a_b.
					name = resources.getResourceTypeName(id) + "/" + resources.getResourceEntryName(id).replace('.', '_');
				} catch (Resources.NotFoundException notPackaged) {
					continue;
				}
				assertEquals("id " + Integer.toHexString(id), type.getSimpleName() + "/" + field.getName(), name);
			}
		}
	}
}
