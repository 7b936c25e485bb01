package com.cymeza.comm;

import javax.persistence.MappedSuperclass;

/**
 * A row of a document's detail table: pid is the master's formid, seq the line number.
 */
@MappedSuperclass
public abstract class FormDetailEntity extends BaseEntity {

    protected String pid;
    protected int seq;

    public String getPid() {
        return pid;
    }

    public void setPid(String pid) {
        this.pid = pid;
    }

    public int getSeq() {
        return seq;
    }

    public void setSeq(int seq) {
        this.seq = seq;
    }

}
