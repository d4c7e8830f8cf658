/*
 * Mutable record for one drawer entry: its name and label, the fragment it shows, icon, action-bar
 * icon, menu and screenshot resource ids, a purchase SKU and checked, enabled, database-connection
 * and premium flags.
 */
package net.minolin.aziz.ui.fragments.data;

import net.minolin.aziz.ui.fragments.ExtendedFragment;

public class DrawerData {
    public String name, itemSKU;
    public ExtendedFragment fragment;
    public int img_res, img_res_actionbar, fragment_menu, printscreen_res;
    public String label;
    /**
     * Package-private with no setter, so outside this package only the full constructor can set
     * it.
     */
    boolean checked = false;
    public boolean enabled = true, dbconnect = false, premium = false;

    public DrawerData(){

    }

    /**
     * Parameter order differs from field order (fragment second, fragment_menu before
     * img_res_actionbar, ITEM_SKU stored as itemSKU), so adjacent int arguments can be swapped
     * without a compile error.
     */
    public DrawerData(String name, ExtendedFragment f , int img_res, String label, boolean checked, boolean enabled, boolean dbconnect, boolean premium, int fragment_menu, int img_res_actionbar, String ITEM_SKU, int printscreen_res){
        this.name = name;
        this.img_res = img_res;
        this.label = label;
        this.fragment = f;
        this.enabled = enabled;
        this.checked = checked;
        this.premium = premium;
        this.fragment_menu = fragment_menu;
        this.dbconnect = dbconnect;
        this.img_res_actionbar = img_res_actionbar;
        this.itemSKU = ITEM_SKU;
        this.printscreen_res = printscreen_res;
    }

    public void setLabel(String label){
        this.label = label;
    }

    public void setFragment(ExtendedFragment f){
        this.fragment = f;
    }
}
