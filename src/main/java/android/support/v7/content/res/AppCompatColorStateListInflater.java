/*
 * Builds a ColorStateList from a selector XML resource. createFromXml moves the pull parser to the
 * first start tag, createFromXmlInner accepts that tag only if it is a selector, and inflate reads
 * the selector's item children. Each item gives one color, resolved through the theme when one is
 * passed, with its alpha scaled by an optional alpha factor. That color is paired with the state
 * attributes written on the same item. The pairs keep document order and go to ColorStateList,
 * which uses the first spec that matches.
 */
package android.support.v7.content.res;

import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.support.v4.graphics.ColorUtils;
import android.support.v7.appcompat.R;
import android.util.AttributeSet;
import android.util.StateSet;
import android.util.Xml;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

final class AppCompatColorStateListInflater {
    /**
     * Scales only the alpha channel and keeps RGB; for example, alpha 200 with alphaMod 0.5 gives
     * Math.round(100.0) = 100.
     */
    private static int modulateColorAlpha(int color, float alphaMod) {
        return ColorUtils.setAlphaComponent(color, Math.round(Color.alpha(color) * alphaMod));
    }

    /**
     * Entry point; the parser may sit anywhere before the root element, and a document with no
     * element at all throws.
     */
    public static ColorStateList createFromXml(Resources resources, XmlPullParser xmlPullParser, Resources.Theme theme) throws XmlPullParserException, IOException {
        AttributeSet attributeSet = Xml.asAttributeSet(xmlPullParser);
        int next;
        // Skips everything before the first START_TAG and stops at END_DOCUMENT.
        do {
            next = xmlPullParser.next();
            if (next == XmlPullParser.START_TAG) {
                break;
            }
        } while (next != XmlPullParser.END_DOCUMENT);
        if (next == XmlPullParser.START_TAG) {
            return createFromXmlInner(resources, xmlPullParser, attributeSet, theme);
        }
        throw new XmlPullParserException("No start tag found");
    }

    /**
     * Only a root named selector is accepted; any other root fails with the parser's position in
     * the message.
     */
    private static ColorStateList createFromXmlInner(Resources resources, XmlPullParser xmlPullParser, AttributeSet attributeSet, Resources.Theme theme) throws XmlPullParserException, IOException {
        String name = xmlPullParser.getName();
        if (name.equals("selector")) {
            return inflate(resources, xmlPullParser, attributeSet, theme);
        }
        throw new XmlPullParserException(xmlPullParser.getPositionDescription() + ": invalid color state list tag " + name);
    }

    /**
     * With a theme, values that refer to theme attributes can be resolved; without one, a plain
     * Resources lookup is used. The caller must recycle the returned array.
     */
    private static TypedArray obtainAttributes(Resources resources, Resources.Theme theme, AttributeSet attributeSet, int[] attrs) {
        return theme == null ? resources.obtainAttributes(attributeSet, attrs) : theme.obtainStyledAttributes(attributeSet, attrs, 0, 0);
    }

    private static ColorStateList inflate(Resources resources, XmlPullParser xmlPullParser, AttributeSet attributeSet, Resources.Theme theme) throws XmlPullParserException, IOException {
        // Only direct children of the selector are read as items, and deeper elements are skipped.
        // The loop ends at the selector's END_TAG or at END_DOCUMENT.
        int innerDepth = xmlPullParser.getDepth() + 1;
        // Starts with room for 20 items; each append returns the array to keep using, so both
        // arrays are reassigned every time.
        int[][] stateSpecList = new int[20][];
        int[] colorList = new int[stateSpecList.length];
        int listSize = 0;
        while (true) {
            int type = xmlPullParser.next();
            if (type == XmlPullParser.END_DOCUMENT) {
                break;
            }
            int depth = xmlPullParser.getDepth();
            if (depth < innerDepth && type == XmlPullParser.END_TAG) {
                break;
            }
            // depth <= innerDepth keeps only direct children, because a start tag nested inside an
            // item has a greater depth.
            if (type == XmlPullParser.START_TAG && depth <= innerDepth && xmlPullParser.getName().equals("item")) {
                TypedArray typedArray = obtainAttributes(resources, theme, attributeSet, R.styleable.ColorStateListItem);
                // magenta when the item gives no color
                int baseColor = typedArray.getColor(R.styleable.ColorStateListItem_android_color, Color.MAGENTA);
                float alphaMod = 1.0f;
                // android:alpha wins over the app's own alpha attribute; if neither is set, the
                // factor 1.0 leaves the color's own alpha unchanged.
                if (typedArray.hasValue(R.styleable.ColorStateListItem_android_alpha)) {
                    alphaMod = typedArray.getFloat(R.styleable.ColorStateListItem_android_alpha, 1.0f);
                } else if (typedArray.hasValue(R.styleable.ColorStateListItem_alpha)) {
                    alphaMod = typedArray.getFloat(R.styleable.ColorStateListItem_alpha, 1.0f);
                }
                // Recycled before the state loop, which reads the raw AttributeSet and not the
                // typed array.
                typedArray.recycle();
                int stateCount = 0;
                int attributeCount = attributeSet.getAttributeCount();
                // Sized for every attribute, but only state attributes fill it, so stateCount
                // marks the used prefix.
                int[] stateSpec = new int[attributeCount];
                int index = 0;
                while (index < attributeCount) {
                    int stateResId = attributeSet.getAttributeNameResource(index);
                    // Every attribute except color and the two alpha attributes counts as a state,
                    // whatever its name.
                    if (stateResId != android.R.attr.color && stateResId != android.R.attr.alpha
                            && stateResId != R.attr.alpha) {
                        // states set to false are stored negated
                        if (!attributeSet.getAttributeBooleanValue(index, false)) {
                            stateResId = -stateResId;
                        }
                        stateSpec[stateCount] = stateResId;
                        stateCount++;
                    }
                    index++;
                }
                // Drops the unused tail; an item with only a color gets an empty spec, which
                // matches any state and so hides the items after it.
                int[] trimmedSpec = StateSet.trimStateSet(stateSpec, stateCount);
                int color = modulateColorAlpha(baseColor, alphaMod);
                // Color and spec go in at the same index, listSize, which keeps the two arrays
                // aligned.
                colorList = GrowingArrayUtils.append(colorList, listSize, color);
                stateSpecList = GrowingArrayUtils.append(stateSpecList, listSize, trimmedSpec);
                listSize++;
            }
        }
        // Copies exactly listSize entries and drops the spare capacity; a selector with no items
        // gives an empty list.
        int[] colors = new int[listSize];
        int[][] stateSpecs = new int[listSize][];
        System.arraycopy(colorList, 0, colors, 0, listSize);
        System.arraycopy(stateSpecList, 0, stateSpecs, 0, listSize);
        return new ColorStateList(stateSpecs, colors);
    }
}
