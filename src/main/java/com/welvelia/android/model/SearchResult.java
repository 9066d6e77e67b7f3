package com.welvelia.android.model;

import android.graphics.drawable.Drawable;

import java.util.ArrayList;
import java.util.List;

/**
 * The inner classes are not static and need an enclosing SearchResult to be constructed. serverTime
 * and deviceTime stay 0 until they are assigned.
 */
public class SearchResult {

    public long serverTime = 0;
    public long deviceTime = 0;

    /**
     * A new result already carries status code "OK".
     */
    public Status status = new Status();
    /**
     * Every list starts empty rather than null, so callers can iterate without null checks.
     */
    public List<Product> products = new ArrayList<SearchResult.Product>();
    public List<Link> links = new ArrayList<SearchResult.Link>();
    public List<Badge> badges = new ArrayList<SearchResult.Badge>();
    public Info info = new Info();
    public List<Entry> options = new ArrayList<SearchResult.Entry>();
    /**
     * message starts null, unlike status.message, which is a separate field.
     */
    public String message;

    public class Status {
        // Status code
        public String code = "OK";
        // Status message
        public String message = null;
        // Upgrade URL
        public String url = null;
        // Most optional-upgrade popups to show
        public String countInteraction = null;

        /**
         * Always returns an empty string, as every other inner class here also does.
         */
        @Override
        public String toString() {
            StringBuffer buf = new StringBuffer();
            return buf.toString();
        }
    }

    public class Product {

        // Product id
        public String id = null;
        // Product name
        public String name = null;
        // Product description
        public String description = null;
        // Product brand
        public String brand = null;
        // Product image
        public Drawable image = null;
        // Product price
        public String price = null;
        // Product currency
        public String currency = null;
        // Product url
        public String url = null;
        // Product code
        public String code = null;
        // Product type
        public String type = null;
        // Product rank
        public int rank = 0;

        @Override
        public String toString() {
            StringBuffer buf = new StringBuffer();
            return buf.toString();
        }
    }

    public class Link {

        // Parameter key
        public String key = null;
        // Parameter value
        public String value = null;

        @Override
        public String toString() {
            StringBuffer buf = new StringBuffer();
            return buf.toString();
        }
    }

    public class Badge {

        // Icon URL
        public String iconUrl;
        // Title
        public String title;
        // Description
        public String description;
        // Download URL
        public String downloadUrl;
        // Download name
        public String downloadName;

        @Override
        public String toString() {
            StringBuffer buf = new StringBuffer();
            return buf.toString();
        }
    }

    public class Info {

        // Error code
        public String code = null;
        // Error message
        public String message = null;

        @Override
        public String toString() {
            StringBuffer buf = new StringBuffer();
            return buf.toString();
        }
    }

    public class Entry {

        // Entry kind
        public Kind kind = null;
        // Entry count
        public int count = 0;

        @Override
        public String toString() {
            StringBuffer buf = new StringBuffer();
            return buf.toString();
        }
    }

    /**
     * NPS is the only kind, so a non-null Entry.kind is always NPS.
     */
    public enum Kind {
        NPS
    }

}
