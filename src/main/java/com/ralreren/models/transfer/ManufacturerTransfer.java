/*
 * Turns a server manufacturer tree of products and nested groups into Manufacturer items.
 * toManufacturer fills one top-level items array with products first and groups after.
 * toManufacturerItem fills each group item the same way and recurses into subgroups to any depth.
 */
package com.ralreren.models.transfer;

import com.ralreren.models.Manufacturer;

public class ManufacturerTransfer {

    private static final class Product {
        public String name;
        public int id;
    }

    private static final class Group {
        public String name;
        public int id;
        public Product[] products;
        public Group[] groups;
    }

    public String name;
    public int id;
    public Product[] products;
    public Group[] groups;

    public final Manufacturer toManufacturer() {
        Manufacturer m = new Manufacturer();
        m.server_manufacturer_id = this.id;
        m.name = this.name;
        // products and groups must both be non-null arrays, possibly empty, because their lengths
        // size the items array.
        m.items = new Manufacturer.Item[this.products.length + this.groups.length];

        int index = 0;
        // index runs across both loops, so with 2 products and 3 groups the groups fill slots 2 to
        // 4.
        for (int i = 0; i < this.products.length; ++i, ++index) {
            m.items[index] = new Manufacturer.Item();
            m.items[index].server_id = this.products[i].id;
            m.items[index].name = this.products[i].name;
        }

        for (int i = 0; i < this.groups.length; ++i, ++index) {
            m.items[index] = new Manufacturer.Item();
            toManufacturerItem(m.items[index], this.groups[i]);
        }

        return m;
    }

    /**
     * Leaf products get only a name and server_id. Group items also get an items array of their
     * children, built recursively.
     */
    private static void toManufacturerItem(Manufacturer.Item parentItem, Group group) {
        parentItem.name = group.name;
        parentItem.server_id = group.id;
        parentItem.items = new Manufacturer.Item[group.products.length + group.groups.length];

        int index = 0;
        for (int i = 0; i < group.products.length; ++i, ++index) {
            parentItem.items[index] = new Manufacturer.Item();
            parentItem.items[index].server_id = group.products[i].id;
            parentItem.items[index].name = group.products[i].name;
        }

        for (int i = 0; i < group.groups.length; ++i, ++index) {
            parentItem.items[index] = new Manufacturer.Item();
            toManufacturerItem(parentItem.items[index], group.groups[i]);
        }
    }
}
