/*
 * Plain holder for one category: a local integer id, its Foursquare id, singular, plural and short
 * names and an icon, set once by the constructor.
 */
package com.selrilio.feedfinder;

public class Category {
        Integer id;
        String foursquare_id;
        String name;
        String pluralName;
        String shortName;
        String icon;

        public Category(Integer id, String foursquare_id, String name, String pluralName, String shortName, String icon) {
                this.id = id;
                this.foursquare_id = foursquare_id;
                this.name = name;
                this.pluralName = pluralName;
                this.shortName = shortName;
                this.icon = icon;
        }

}
