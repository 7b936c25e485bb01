package com.cymeza.comm;

import java.util.List;

/**
 *
 * @param <B> EJB
 * @param <E> Entity
 * @param <D1> Detail1 #明细类
 */
public abstract class SuperMultiReportBean<B extends SuperEJB, E extends BaseEntity, D1> extends SuperSingleReportBean<B, E> {

    /**
     * Returns the detail rows belonging to the given key.
     */
    public abstract List<D1> getDetail(Object key) throws Exception;
}
