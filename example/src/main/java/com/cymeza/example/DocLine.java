/*
 * Document line entity adding an item name and an integer quantity to FormDetailEntity; the
 * quantity is a primitive, so it starts at 0.
 */
package com.cymeza.example;

import javax.persistence.Entity;

import com.cymeza.comm.FormDetailEntity;

/**
 * 单据明细
 */
@Entity
public class DocLine extends FormDetailEntity {

    protected String item;
    protected int qty;

    public String getItem() {
        return item;
    }

    public void setItem(String item) {
        this.item = item;
    }

    public int getQty() {
        return qty;
    }

    public void setQty(int qty) {
        this.qty = qty;
    }

}
