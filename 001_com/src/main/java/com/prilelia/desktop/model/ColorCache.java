package com.prilelia.desktop.model;

import com.prilelia.desktop.model.db.ColorEntry;
import com.prilelia.desktop.persistency.Database;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;

import unnamed.PrileLiaHelper;

public final class ColorCache {

    private static ColorCache instance = new ColorCache();

    public static ColorCache getInstance() {
        return instance;
    }

    private ColorCache() {
    }

    private Map<Integer, AccountColors> colorsByAccount = null;

    public void loadColors() {
        Map<Integer, AccountColors> colors =
                new HashMap<Integer, AccountColors>();

        Database database = Database.getInstance();
        List<ColorEntry> entries =
                database.selectWhere(ColorEntry.class, "1=1",
                        null);
        for (ColorEntry entry : entries) {
            AccountColors accountColors =
                    colors.get(entry.getFkAccount());
            if (accountColors == null) {
                accountColors = new AccountColors();
                colors.put(entry.getFkAccount(), accountColors);
            }
            if (entry.getType() == 0) {
                accountColors.primaryEntries.put(entry.getColorId(), entry);
            } else {
                accountColors.secondaryEntries.put(entry.getColorId(), entry);
            }
        }

        colorsByAccount = colors;
    }

    public synchronized ColorEntry getColorEntry(int accountId, String colorId) {
        if (colorsByAccount == null) {
            loadColors();
        }
        AccountColors colors = colorsByAccount.get(accountId);
        if (colors != null) {
            return colors.primaryEntries.get(colorId);
        } else {
            return null;
        }
    }

    public synchronized ColorEntry getOtherColorEntry(int accountId, String colorId) {
        if (colorsByAccount == null) {
            loadColors();
        }
        AccountColors colors = colorsByAccount.get(accountId);
        if (colors != null) {
            return colors.secondaryEntries.get(colorId);
        } else {
            return null;
        }
    }

    public Map<String, Integer> getBackgroundColors(int accountId) {
        if (colorsByAccount == null) {
            loadColors();
        }

        Map<String, Integer> ret = new HashMap<String, Integer>();

        AccountColors colors = colorsByAccount.get(accountId);
        if (colors != null) {
            for (String colorId : colors.secondaryEntries.keySet()) {
                ColorEntry entry = colors.secondaryEntries.get(colorId);
                int background = entry.getBackgroundcolor();
                if (PrileLiaHelper.newGCalCols) {
                    // Secondary color IDs use their own palette here
                    Integer resolved = background;
                    if (colorId != null && PrileLiaHelper.newGCalCols) {
                        if (StringUtils.equals(colorId, "9")) {
                            resolved = 0xFF3748AC;
                        }
                        if (StringUtils.equals(colorId, "1")) {
                            resolved = 0xFF6E7BC4;
                        }
                        if (StringUtils.equals(colorId, "7")) {
                            resolved = 0xFF0091E1;
                        }
                        if (StringUtils.equals(colorId, "2")) {
                            resolved = 0xFF2DAD6E;
                        }
                        if (StringUtils.equals(colorId, "10")) {
                            resolved = 0xFF0E753B;
                        }
                        if (StringUtils.equals(colorId, "5")) {
                            resolved = 0xFFF5B623;
                        }
                        if (StringUtils.equals(colorId, "6")) {
                            resolved = 0xFFF2471C;
                        }
                        if (StringUtils.equals(colorId, "4")) {
                            resolved = 0xFFE27068;
                        }
                        if (StringUtils.equals(colorId, "11")) {
                            resolved = 0xFFCF0001;
                        }
                        if (StringUtils.equals(colorId, "3")) {
                            resolved = 0xFF81209D;
                        }
                        if (StringUtils.equals(colorId, "8")) {
                            resolved = 0xFF565656;
                        }
                    }
                    background = resolved;
                }

                ret.put(colorId, background);
            }
        }

        return ret;
    }

    public static Integer resolveColor(String colorId, Integer background) {
        if (colorId != null && PrileLiaHelper.newGCalCols) {
            if (StringUtils.equals(colorId, "1")) {
                background = 0xFF6E4B3F;
            }
            if (StringUtils.equals(colorId, "2")) {
                background = 0xFFE27068;
            }
            if (StringUtils.equals(colorId, "3")) {
                background = 0xFFCF0001;
            }
            if (StringUtils.equals(colorId, "4")) {
                background = 0xFFF2471C;
            }
            if (StringUtils.equals(colorId, "5")) {
                background = 0xFFED6001;
            }
            if (StringUtils.equals(colorId, "6")) {
                background = 0xFFEE8802;
            }
            if (StringUtils.equals(colorId, "7")) {
                background = 0xFF008B7D;
            }
            if (StringUtils.equals(colorId, "8")) {
                background = 0xFF0E753B;
            }
            if (StringUtils.equals(colorId, "9")) {
                background = 0xFF71AA3A;
            }
            if (StringUtils.equals(colorId, "10")) {
                background = 0xFFB8C32D;
            }
            if (StringUtils.equals(colorId, "11")) {
                background = 0xFFE0BC39;
            }
            if (StringUtils.equals(colorId, "12")) {
                background = 0xFFF5B623;
            }
            if (StringUtils.equals(colorId, "13")) {
                background = 0xFF2DAD6E;
            }
            if (StringUtils.equals(colorId, "14")) {
                background = 0xFF0091E1;
            }
            if (StringUtils.equals(colorId, "15")) {
                background = 0xFF397AF2;
            }
            if (StringUtils.equals(colorId, "16")) {
                background = 0xFF3548AC;
            }
            if (StringUtils.equals(colorId, "17")) {
                background = 0xFF6E7BC4;
            }
            if (StringUtils.equals(colorId, "18")) {
                background = 0xFFAA93D6;
            }
            if (StringUtils.equals(colorId, "19")) {
                background = 0xFF565656;
            }
            if (StringUtils.equals(colorId, "20")) {
                background = 0xFF9D9083;
            }
            if (StringUtils.equals(colorId, "21")) {
                background = 0xFFA3144D;
            }
            if (StringUtils.equals(colorId, "22")) {
                background = 0xFFD31955;
            }
            if (StringUtils.equals(colorId, "23")) {
                background = 0xFF8321A0;
            }
            if (StringUtils.equals(colorId, "24")) {
                background = 0xFF935EA6;
            }
        }
        return background;
    }

    public static boolean isKnownColor(String colorId, Integer background) {
        if (StringUtils.equals(colorId, "1") && background == 0xFFAC725E) {
            return true;
        }
        if (StringUtils.equals(colorId, "2") && background == 0xFFD06B64) {
            return true;
        }
        if (StringUtils.equals(colorId, "3") && background == 0xFFF83A22) {
            return true;
        }
        if (StringUtils.equals(colorId, "4") && background == 0xFFFA573C) {
            return true;
        }
        if (StringUtils.equals(colorId, "5") && background == 0xFFFF7537) {
            return true;
        }
        if (StringUtils.equals(colorId, "6") && background == 0xFFFFAD46) {
            return true;
        }
        if (StringUtils.equals(colorId, "7") && background == 0xFF42D692) {
            return true;
        }
        if (StringUtils.equals(colorId, "8") && background == 0xFF16A765) {
            return true;
        }
        if (StringUtils.equals(colorId, "9") && background == 0xFF7BD148) {
            return true;
        }
        if (StringUtils.equals(colorId, "10") && background == 0xFFB3DC6C) {
            return true;
        }
        if (StringUtils.equals(colorId, "11") && background == 0xFFFBE983) {
            return true;
        }
        if (StringUtils.equals(colorId, "12") && background == 0xFFFAD165) {
            return true;
        }
        if (StringUtils.equals(colorId, "13") && background == 0xFF92E1C0) {
            return true;
        }
        if (StringUtils.equals(colorId, "14") && background == 0xFF9FE1E7) {
            return true;
        }
        if (StringUtils.equals(colorId, "15") && background == 0xFF9FC6E7) {
            return true;
        }
        if (StringUtils.equals(colorId, "16") && background == 0xFF4986E7) {
            return true;
        }
        if (StringUtils.equals(colorId, "17") && background == 0xFF9A9CFF) {
            return true;
        }
        if (StringUtils.equals(colorId, "18") && background == 0xFFB99AFF) {
            return true;
        }
        if (StringUtils.equals(colorId, "19") && background == 0xFFC2C2C2) {
            return true;
        }
        if (StringUtils.equals(colorId, "20") && background == 0xFFCABDBF) {
            return true;
        }
        if (StringUtils.equals(colorId, "21") && background == 0xFFCCA6AC) {
            return true;
        }
        if (StringUtils.equals(colorId, "22") && background == 0xFFF691B2) {
            return true;
        }
        if (StringUtils.equals(colorId, "23") && background == 0xFFCD74E6) {
            return true;
        }
        if (StringUtils.equals(colorId, "24") && background == 0xFFA47AE2) {
            return true;
        }
        return false;
    }
}
