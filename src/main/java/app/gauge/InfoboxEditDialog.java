/*
 * Shows a multi-choice dialog for picking which item types one layout box holds, and writes that
 * choice back into the layout XML file. show() lists the items already in the box first and gets
 * their labels by building throwaway fields. It pre-checks the items that are present, and on OK
 * passes the checked names to writeLayout(). writeLayout() rewrites the key attribute of the
 * matching <box> tag and asks the panel to relayout. The map item is left out of the list when
 * another box already holds it.
 */
package app.gauge;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.util.SparseBooleanArray;

import com.rentatec.flyme.R;

import common.FileUtil;

import java.util.ArrayList;

public class InfoboxEditDialog {

    /**
     * Item type names in the order they are offered; availableItems() builds a reordered array
     * from them unless the field is null.
     */
    private String[] defaultItems = {
            "vario",
            "altitude",
            "speed",
            "googlemap",
            "terrain_profile",
            "wind",
            "airspace",
            "near_thermal",
            "goal",
            "glide_to_goal",
            "alt_over_goal",
            "time_to_goal",
            "competition_info",
            "buddy", "walking_distance",
            "ascent",
            "descent",
            "avg_speed",
            "heading",
            "turning",
            "speed_ring",
            "glide_ratio",
            "olc_score",
            "ground",
            "agl", "moving_time",
            "recording_time",
            "time"
    };

    /**
     * Runs parallel to result: an entry is true when that name is the root field or one of its
     * direct sub-fields. With a null field every entry stays false.
     */
    private boolean[] checkedStates(InfoField current, String[] result) {
        boolean[] checked = new boolean[result.length];
        if (current != null) {
            for (int i = 0; i < checked.length; i++) {
                checked[i] = isItemPresent(current, result[i]);
            }
        }
        return checked;
    }

    /**
     * Builds a field with no panel only to read its label, and falls back to the raw type name
     * when there is no field or no label.
     */
    private String localizedName(String item) {
        InfoField tmp = PanelFactory.create(null, item);
        String localizedName = tmp != null ? tmp.label : item;
        return localizedName != null ? localizedName : item;
    }

    private String[] localizeAll(String[] items) {
        String[] localized = new String[items.length];
        for (int i = 0; i < items.length; i++) {
            localized[i] = localizedName(items[i]);
        }
        return localized;
    }

    /**
     * Left empty on purpose: the checked state is read from the list view when OK is pressed, not
     * tracked here.
     */
    private static void onItemChecked(DialogInterface dialogInterface, int which, boolean isChecked) {

    }

    /**
     * The array can hold false entries for unchecked positions, so only true ones are kept. Its
     * keys index into src, so src must be the same array the dialog listed, and ascending keys
     * keep the list order.
     */
    private String[] pickChecked(String[] src, SparseBooleanArray checkedItemPositions) {
        ArrayList<String> result = new ArrayList<>();
        int count = checkedItemPositions.size();
        for (int i = 0; i < count; i++) {
            if (checkedItemPositions.valueAt(i)) {
                String select = src[checkedItemPositions.keyAt(i)];
                result.add(select);
            }
        }
        return result.toArray(new String[0]);
    }

    /**
     * Only the root and its direct sub-fields are compared, by name.
     */
    private boolean isItemPresent(InfoField current, String name) {
        InfoField tmp = current.root();
        if (name.equals(tmp.name)) {
            return true;
        }
        ArrayList<InfoField> aux = tmp.subFields;
        if (aux != null) {
            for (InfoField field : aux) {
                if (name.equals(field.name)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Present items come first, then absent ones, each group in defaultItems order. Example: a box
     * holding wind and speed gives speed, wind, vario, altitude and so on, because speed comes
     * before wind in defaultItems.
     */
    private String[] availableItems(InfoField current, boolean excludeMap) {
        if (current == null) {
            return defaultItems;
        }

        // Collects the absent names, with j counting them, so they can be appended after every
        // present name.
        String[] tmp = new String[defaultItems.length];
        int j = 0;
        ArrayList<String> result = new ArrayList<>();
        for (int i = 0; i < tmp.length; i++) {
            String name = defaultItems[i];
            if (excludeMap && name.equals("googlemap")) {
                continue;
            }
            boolean found = isItemPresent(current, name);
            if (found) {
                result.add(name);
            } else {
                tmp[j] = name;
                j++;
            }
        }
        for (int i = 0; i < j; i++) {
            result.add(tmp[i]);
        }
        return result.toArray(new String[0]);
    }


    private void writeLayout(InfoField current, String[] result, String layoutFile) {
        // The names are joined with single spaces, which is the format addBox() splits the key on.
        StringBuilder names = new StringBuilder();
        for (int i = 0; i < result.length; i++) {
            if (i > 0) {
                names.append(' ');
            }
            names.append(result[i]);
        }
        String data = FileUtil.readLines(layoutFile);
        // The search starts after the first '>' in the file, so whatever precedes it is not taken
        // for a box.
        int index = data.indexOf(">");
        int start;
        while ((start = data.indexOf("<box", index)) != -1) {
            index = data.indexOf(">", start);
            if (index != -1) {
                String object = data.substring(start, index);
                String id = LayoutParser.attrValue(object, 0, "id", null);
                if (current.resolveText().equals(id)) {
                    String key = LayoutParser.attrValue(object, 0, "key", null);
                    if (key != null) {
                        // The quoted old key is replaced inside the tag text, then that tag text
                        // is replaced in the whole file. The file is written and the panel relaid
                        // out only when the tag had a key, and the search stops at the first
                        // matching id either way.
                        String newObject = object.replace("\"" + key + "\"", "\"" + names.toString() + "\"");
                        data = data.replace(object, newObject);
                        FileUtil.writeText(layoutFile, data);
                        current.panel.relayout();
                    }
                    return;
                }
            } else {
                return;
            }
        }
    }

    public void show(Activity activity, InfoField field) {
        InfoField tmp = field.panel.findItemByName("googlemap");
        // True when a googlemap field exists in a different box, which keeps the map from being
        // offered for a second box.
        boolean excludeMap = tmp != null && tmp.root() != field.root();
        AlertDialog.Builder alert = new AlertDialog.Builder(activity);
        String[] result = availableItems(field, excludeMap);
        String[] localizedResult = localizeAll(result);
        boolean[] checked = checkedStates(field, result);
        // The file path is resolved before the dialog opens, for the panel's current orientation
        // and layout index; findLayoutFile() returns null when neither location has the file.
        String layoutFile = new LayoutParser(field.panel.isLandscape()).findLayoutFile(field.panel.getLayoutIndex(), null);
        alert.setTitle(R.string.edit_infobox)
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        SparseBooleanArray pos = ((AlertDialog) dialog).getListView().getCheckedItemPositions();
                        String[] result2 = pickChecked(result, pos);
                        writeLayout(field, result2, layoutFile);
                    }
                })
                .setMultiChoiceItems(localizedResult, checked, (dialogInterface, which, isChecked) -> onItemChecked(dialogInterface, which, isChecked));
        alert.create().show();

    }
}
