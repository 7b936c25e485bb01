/*
 * Stateless data-access bean for Doc; SuperEJB does the work with the entity manager injected here
 * for the example unit.
 */
package com.cymeza.example;

import javax.ejb.Stateless;
import javax.persistence.EntityManager;
import javax.persistence.PersistenceContext;

import com.cymeza.comm.SuperEJB;

@Stateless
public class DocBean extends SuperEJB<Doc> {

    @PersistenceContext(unitName = "example")
    private EntityManager em;

    public DocBean() {
        super(Doc.class);
    }

    @Override
    protected EntityManager getEntityManager() {
        return em;
    }

}
