/*
 * Document header entity adding a free-text remark to the fields inherited from FormEntity.
 */
package com.cymeza.example;

import javax.persistence.Entity;

import com.cymeza.comm.FormEntity;

/**
 * 单据
 */
@Entity
public class Doc extends FormEntity {

    protected String remark;

    public String getRemark() {
        return remark;
    }

    public void setRemark(String remark) {
        this.remark = remark;
    }

}
