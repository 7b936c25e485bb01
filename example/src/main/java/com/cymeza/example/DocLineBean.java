/*
 * Stateless data-access bean for DocLine, giving SuperEJB the entity manager injected for the
 * example unit, the same unit DocBean uses.
 */
package com.cymeza.example;

import javax.ejb.Stateless;
import javax.persistence.EntityManager;
import javax.persistence.PersistenceContext;

import com.cymeza.comm.SuperEJB;

@Stateless
public class DocLineBean extends SuperEJB<DocLine> {

    @PersistenceContext(unitName = "example")
    private EntityManager em;

    public DocLineBean() {
        super(DocLine.class);
    }

    @Override
    protected EntityManager getEntityManager() {
        return em;
    }

}
