/*
 * Checks under Robolectric that the drawable and styleable ids held in AppResources equal the ids
 * in the generated R class, and that each face drawable decodes to a bitmap through the app's
 * resources.
 */
package com.autonavi.love;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.graphics.BitmapFactory;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The numeric ids that the code holds in AppResources are the ids that aapt gives. */
@RunWith(RobolectricTestRunner.class)
public class ResourceIdsTest {

    @Test
    public void emoticonDrawablesAndCustomAttrsKeepTheirIds() throws Exception {
        // The faces run from 1 to 8 inclusive; a missing field throws NoSuchFieldException, which
        // fails the test through the throws clause.
        for (int i = 1; i <= 8; i++) {
            // as LetterContentListAdapter finds them: by field name, then decodeResource
            int id = AppResources.DrawableIds.class.getDeclaredField("face" + i).getInt(null);
            // Static fields are read with a null receiver; R's field and AppResources' field of
            // the same name must hold the same int.
            assertEquals(R.drawable.class.getField("face" + i).getInt(null), id);
            // Decoding by the id proves it names a real bitmap, not just a matching number.
            assertNotNull(BitmapFactory.decodeResource(RuntimeEnvironment.getApplication().getResources(), id));
        }
        // assertArrayEquals compares element by element, so the attribute ids must also keep their
        // order.
        assertArrayEquals(R.styleable.xListView, AppResources.StyleableIds.xListView);
        assertArrayEquals(R.styleable.VerticalLowerPager, AppResources.StyleableIds.VerticalLowerPager);
    }
}
