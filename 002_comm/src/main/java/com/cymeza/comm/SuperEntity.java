package com.cymeza.comm;

import javax.persistence.MappedSuperclass;

/**
 * A master entity with a status: "N" while new and editable, "V" once verified.
 */
@MappedSuperclass
public abstract class SuperEntity extends BaseEntity {

    protected String status = "N";

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

}
