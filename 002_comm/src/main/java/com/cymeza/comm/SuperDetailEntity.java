package com.cymeza.comm;

import javax.persistence.MappedSuperclass;

/**
 * A row of a detail table: pid is the master's id, seq the line number.
 */
@MappedSuperclass
public abstract class SuperDetailEntity extends BaseEntity {

    protected Integer pid;
    protected int seq;

    public Integer getPid() {
        return pid;
    }

    public void setPid(Integer pid) {
        this.pid = pid;
    }

    public int getSeq() {
        return seq;
    }

    public void setSeq(int seq) {
        this.seq = seq;
    }

}
