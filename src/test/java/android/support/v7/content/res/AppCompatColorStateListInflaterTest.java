/*
 * Checks the inflater against a real appcompat selector, resolved through the AppCompat light
 * theme, and against malformed input. States come out in item order with false states negated, and
 * each color is its theme color scaled by the item's alpha.
 */
package android.support.v7.content.res;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import android.app.Application;
import android.content.res.ColorStateList;
import android.support.v7.appcompat.R;
import android.util.Xml;

import java.io.StringReader;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

@RunWith(RobolectricTestRunner.class)
public class AppCompatColorStateListInflaterTest {
    @Test
    public void selectorBecomesStatesWithThemeColorsAndAlpha() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        app.setTheme(R.style.Theme_AppCompat_Light);
        // The theme is passed so the theme colors referenced by the items resolve; getXml gives a
        // parser positioned before the selector.
        ColorStateList list = AppCompatColorStateListInflater.createFromXml(app.getResources(), app.getResources().getXml(R.color.abc_tint_btn_checkable), app.getTheme());
        // abc_tint_btn_checkable: disabled, colorControlNormal (0x99000000) at disabledAlpha 0.26;
        // checked, colorControlActivated; else colorControlNormal.
        assertArrayEquals(new int[][]{{-android.R.attr.state_enabled}, {android.R.attr.state_checked}, {}},
                list.getStates());
        // The disabled color comes from 0x99 alpha (153) times 0.26 = 39.78, rounded to 40, which
        // is 0x28, on the same black RGB.
        assertArrayEquals(new int[]{0x28000000, 0xFF009688, 0x99000000}, list.getColors());
    }

    @Test
    public void wrongRootAndEmptyDocumentThrow() {
        // A root other than selector fails in createFromXmlInner, before resources or theme are
        // used, so both can be null here.
        assertThrows(XmlPullParserException.class, () -> AppCompatColorStateListInflater.createFromXml(null, parser("<list><item/></list>"), null));
        // A comment-only document reaches END_DOCUMENT without any START_TAG, which gives this
        // fixed message.
        assertEquals("No start tag found",
                assertThrows(XmlPullParserException.class, () -> AppCompatColorStateListInflater.createFromXml(null, parser("<!-- none -->"), null)).getMessage());
    }

    private static XmlPullParser parser(String xml) throws XmlPullParserException {
        XmlPullParser parser = Xml.newPullParser();
        parser.setInput(new StringReader(xml));
        return parser;
    }
}
