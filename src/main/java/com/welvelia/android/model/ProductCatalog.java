package com.welvelia.android.model;

import android.graphics.drawable.Drawable;

import java.util.ArrayList;
import java.util.List;

/**
 * The inner classes are not static, so they are created through an instance, e.g. catalog.new
 * Section().
 */
public class ProductCatalog {

    // Header
    public Header header = new Header();
    /**
     * section is its own instance and is not part of sections at construction.
     */
    public Section section = new Section();
    public List<Section> sections = new ArrayList<ProductCatalog.Section>();
    /**
     * selectedIndex starts at 0 even when sections is empty. Nothing here keeps it in range.
     */
    public int selectedIndex = 0;

    public class Header {
        // Header title
        public String title = null;
        // Header subtitle
        public String subtitle = null;
        // Header image
        public Drawable icon = null;
        // Header badge
        public String badge = null;
        // Header color
        public String color = null;
        // Tag
        public String tag = null;
        // Caption
        public String caption = null;
        // Visibility
        public boolean visible = false;
        // Reference URL
        public String url = null;
        // Reference label
        public String label = null;
        // Reference hint
        public String hint = null;
        // Reference note
        public String note = null;
        // Reference footer
        public String footer = null;

        /**
         * Always returns an empty string, as Option and Section also do.
         */
        @Override
        public String toString() {
            StringBuffer buf = new StringBuffer();
            return buf.toString();
        }
    }

    public class Option {

        // Entry code
        public String code = null;
        // Entry label
        public String label = null;
        // Entry price
        public String price = null;
        // Entry message when compatible (appComp devMsg)
        public String okMessage = null;
        // Entry message when not compatible (appInComp devMsg)
        public String koMessage = null;

        @Override
        public String toString() {
            StringBuffer buf = new StringBuffer();
            return buf.toString();
        }
    }

    /**
     * requirement defaults to "mandatory", so a section counts as mandatory unless it is set
     * otherwise.
     */
    public class Section {

        // Entry id
        public String id = null;
        // Entry requirement (mandatory by default)
        public String requirement = "mandatory";
        // Entry title
        public String title = null;
        // Entry description
        public String description = null;
        // Entry link
        public String link = null;
        // Entry options
        public List<Option> options = new ArrayList<ProductCatalog.Option>();
        // Entry extras
        public List<Option> extras = new ArrayList<ProductCatalog.Option>();

        @Override
        public String toString() {
            StringBuffer buf = new StringBuffer();
            return buf.toString();
        }
    }
}
