/*
 * Reads a layout XML file and turns each <box> tag into a positioned InfoField, using plain string
 * searches instead of an XML parser. parseBoxes() reads id, key, width, height, x and y through
 * attrValue(). It converts percentage sizes to pixels and resolves "equal:" and "after:" positions
 * against boxes built earlier, so a box can only refer to one that comes before it. A key listing
 * several space-separated types becomes one primary field, with the other types attached as
 * sub-fields. findLayoutFile() chooses the file by orientation and index, preferring external
 * storage over internal.
 */
package app.gauge;

import com.rentatec.Helper;
import com.rentatec.FlyMeApplication;
import com.rentatec.Settings;
import com.rentatec.Settings2;

import common.FileUtil;

import java.io.File;
import java.util.HashMap;
import java.util.Iterator;

import views.LivePanel;

public class LayoutParser {

    /**
     * Maps box id to field. HashMap iteration order is unspecified, so the array parseBoxes()
     * returns does not follow the file order.
     */
    private HashMap boxes = new HashMap();
    boolean landscape;
    int screenWidth;
    int screenHeight;

    public LayoutParser(boolean landscape) {
        this.landscape = landscape;
    }

    private void addBox(LivePanel livePanel, String id, String type, int x, int y, int width, int height, int position) {
        if (type.equals("googlemap")) {
            // A map box always gets the thermal assistant as its primary field, with the map added
            // as an alternative only when play services are available.
            type = Settings2.playServicesAvailable ? "thermal_assistant googlemap" : "thermal_assistant";
        }
        String[] primaryAndAlternative = type.split(" ");
        InfoField panel = PanelFactory.create(livePanel, primaryAndAlternative[0]);
        panel.setOverrideText(id);
        int min = Helper.dpToPx(4.0f);
        // Edges within 4 dp of the screen's right or bottom are stretched to it. For example, on a
        // 1080 px wide screen, x + width = 1078 grows width by 2.
        if (Math.abs(screenWidth - (x + width)) < min) {
            width = screenWidth - x;
        }
        if (Math.abs(screenHeight - (y + height)) < min) {
            height = screenHeight - y;
        }

        panel.setBounds(x, y, width, height, y < min, x < min);
        boxes.put(id, panel);
        for (int i = 1; i < primaryAndAlternative.length; i++) {
            InfoField tmp = PanelFactory.create(livePanel, primaryAndAlternative[i]);
            if (tmp != null) {
                // Sub-fields get the same bounds, but their edge flags use a fixed 10 px threshold
                // instead of the 4 dp one.
                tmp.setBounds(x, y, width, height, y < 10, x < 10);
                panel.addSubField(tmp);
            }
        }
    }

    /**
     * Returns the first index at or after index whose character appears in any, or the template
     * length when there is none or any is null.
     */
    private static int indexOfAny(String template, int index, String any) {
        if (any != null) {
            while (index < template.length()) {
                if (any.indexOf(template.charAt(index)) != -1) {
                    return index;
                }
                index++;
            }
        }
        return template.length();
    }

    /**
     * A missing or empty attribute reads as 0; a malformed number throws, and parseBoxes() logs it
     * and skips that box.
     */
    private float readFloat(String object, String key) {
        String tmp = attrValue(object, 0, key, null);
        if (tmp != null && !tmp.isEmpty()) {
            return Float.parseFloat(tmp);
        } else {
            return 0;
        }
    }


    private static boolean isWhitespace(char c) {
        return c == ' ' || c == '\r' || c == '\n' || c == '\t';
    }

    /**
     * Finds key= in tag and returns its value, or null when the key is absent. A match counts only
     * at the start or after whitespace, so "id=" is not found inside "boxid=". When end is
     * non-null, the search stops at the first character listed in end. Quoted values run to the
     * matching quote, or to the end of the tag when it is unclosed; unquoted values stop at
     * whitespace or endIndex. Example: key='wind speed' gives "wind speed".
     */
    public static String attrValue(String tag, int index, String key, String end) {
        int endIndex = indexOfAny(tag, index, end);
        String searchString = key + "=";
        int atIndex = -1;
        while (index < endIndex) {
            atIndex = tag.indexOf(searchString, index);
            if (atIndex != -1 && atIndex <= endIndex) {
                if (atIndex == 0) break;
                if (isWhitespace(tag.charAt(atIndex - 1))) break;
                // A rejected match is skipped by resuming the search from its own '=' sign.
                index = tag.indexOf('=', atIndex);
                atIndex = -1;
            } else {
                return null;
            }
        }
        if (atIndex != -1) {
            index = atIndex + searchString.length();
            // ignore whitespace
            while (true) {
                char ch = tag.charAt(index);
                if (ch != ' ' && ch != '\r' && ch != '\t' && ch != '\n') break;
                index++;
            }
        } else {
            return null;
        }
        String value;
        char tmpChar = tag.charAt(index);
        if (tmpChar != '\'' && tmpChar != '"') {
            for (int j = index; j < tag.length(); j++) {
                char ch = tag.charAt(j);
                if (ch == ' ' || ch == '\n' || ch == '\r' || ch == '\t') {
                    return tag.substring(index, j);
                }
            }
            value = tag.substring(index, endIndex);

        } else {
            index++;
            int j = tag.indexOf(tmpChar, index);
            if (j != -1) {
                value = tag.substring(index, j);
            } else {
                value = tag.substring(index);
            }
        }
        return value;
    }

    /**
     * Fallback order: the requested index, then index 0 in the same folder, then index 0 in
     * layouts/default, and finally the internal default layout.xml when nothing readable was
     * found.
     */
    private String readLayout(int input) {
        String layoutFile = findLayoutFile(input, null);
        if (layoutFile == null)
            layoutFile = findLayoutFile(0, null);
        if (layoutFile == null)
            layoutFile = findLayoutFile(0, "layouts/default");
        String data = FileUtil.readLines(layoutFile);
        if (data == null || data.isEmpty()) {
            layoutFile = FlyMeApplication.getStorage().getInternalPath("layouts/default/layout.xml");
            data = FileUtil.readLines(layoutFile);
        }
        return data;
    }

    /**
     * An empty, null or unrecognized value gives 0. "equal:id" copies that box's left or top edge,
     * and "after:id" gives its far edge; for example "after:a" with a at left 0 and width 540
     * gives 540.
     */
    private int resolvePosition(String input, boolean getX) {
        int pos = 0;
        if (input != null && !input.isEmpty()) {
            if (input.startsWith("equal:")) {
                String id = input.substring("equal:".length());
                InfoField panel = (InfoField) boxes.get(id);
                if (getX) {
                    pos = panel.left;
                } else {
                    pos = panel.top;
                }
            } else if (input.startsWith("after:")) {
                String id = input.substring("after:".length());
                InfoField panel = (InfoField) boxes.get(id);
                if (getX) {
                    pos = panel.left + panel.width;
                } else {
                    pos = panel.top + panel.height;
                }
            }
        }
        return pos;
    }

    public InfoField[] parseBoxes(LivePanel livePanel, int rotation, int displayWidth, int displayHeight) {
        // The rotation value is passed on as the layout file index.
        String layout = readLayout(rotation);
        boxes.clear();
        screenWidth = displayWidth;
        screenHeight = displayHeight;
        int tagEnd = layout.indexOf(">");
        int arrayIndex = 0;
        int boxIndex = 0;
        int tagStart;
        while ((tagStart = layout.indexOf("<box", tagEnd)) != -1) {
            tagEnd = layout.indexOf(">", tagStart);
            if (tagEnd != -1) {
                String object = layout.substring(tagStart, tagEnd);
                String id = attrValue(object, 0, "id", null);

                // Only the first box with a given id is kept; later duplicates are ignored.
                if (!boxes.containsKey(id)) {
                    String key = attrValue(object, 0, "key", null);
                    try {
                        float percentWidth = readFloat(object, "width");
                        float percentHeight = readFloat(object, "height");
                        // Sizes are percentages of the screen; width 50 on a 1080 px screen rounds
                        // to 540 px.
                        int width = Math.round(percentWidth * screenWidth / 100.0f);
                        int height = Math.round(percentHeight * screenHeight / 100.0f);

                        String xPos = attrValue(object, 0, "x", null);
                        String yPos = attrValue(object, 0, "y", null);

                        int x = resolvePosition(xPos, true);
                        int y = resolvePosition(yPos, false);
                        boxIndex++;
                        // fails if the box has no usable key
                        try {
                            // This failure is dropped silently, while failures in reading sizes or
                            // positions are logged by the outer catch.
                            addBox(livePanel, id, key, x, y, width, height, boxIndex - 1);
                        } catch (Exception e) {

                        }
                    } catch (Exception e) {
                        FlyMeApplication.logException(e);
                    }
                }
            } else {
                break;
            }
        }
        InfoField[] panels = new InfoField[boxes.size()];
        Iterator i = boxes.values().iterator();
        while (i.hasNext()) {
            panels[arrayIndex] = (InfoField) i.next();
            arrayIndex++;
        }
        return panels;
    }

    /**
     * Builds layouts/<layout dir>/layout-<index>.xml, or layout-land-<index>.xml in landscape,
     * using "init" as the folder name until the activity is ready. The external copy is preferred
     * when it exists, then the internal one, and null is returned when neither exists.
     */
    public String findLayoutFile(int index, String folder) {
        String s = Settings.getLayoutDir();
        if (!FlyMeApplication.isActivityReady()) {
            s = "init";
        }

        if (folder == null) {
            folder = "layouts/" + s;
        }
        String layoutFile = null;
        if (landscape) {
            layoutFile = "layout-land-" + index + ".xml";
        } else {
            layoutFile = "layout-" + index + ".xml";
        }
        layoutFile = folder + "/" + layoutFile;
        String path = FlyMeApplication.getStorage().getExternalPathOf(layoutFile);
        if (path == null || !new File(path).exists()) {
            path = FlyMeApplication.getStorage().getInternalPath(layoutFile);
        }

        return new File(path).exists() ? path : null;
    }

}
