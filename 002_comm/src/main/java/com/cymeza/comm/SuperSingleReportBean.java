package com.cymeza.comm;

import java.io.Serializable;

/**
 * Base of the report beans.
 *
 * @param <B> EJB
 * @param <E> Entity
 */
public abstract class SuperSingleReportBean<B extends SuperEJB, E extends BaseEntity> implements Serializable {

}
