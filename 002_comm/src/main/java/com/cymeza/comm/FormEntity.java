package com.cymeza.comm;

import javax.persistence.MappedSuperclass;

/**
 * A document: a master entity with a form id, by which its detail rows point at it.
 */
@MappedSuperclass
public abstract class FormEntity extends SuperEntity {

    protected String formid;

    public String getFormid() {
        return formid;
    }

    public void setFormid(String formid) {
        this.formid = formid;
    }

}
