package com.cymeza.comm;

import java.util.List;
import java.util.Map;

import javax.persistence.EntityManager;
import javax.persistence.TypedQuery;

/**
 * Generic data access over JPA. The shop's EJBs extend it, hand in their entity class and return
 * their EntityManager; under container-managed transactions one call is one transaction.
 *
 * @param <T> Entity
 */
public abstract class SuperEJB<T> {

    protected Class<T> entityClass;

    public SuperEJB(Class<T> entityClass) {
        this.entityClass = entityClass;
    }

    protected abstract EntityManager getEntityManager();

    /**
     * Stores the entity and flushes, so a generated id is filled in when this returns.
     */
    public void persist(T entity) {
        getEntityManager().persist(entity);
        getEntityManager().flush();
    }

    public T update(T entity) {
        return getEntityManager().merge(entity);
    }

    public void delete(T entity) {
        EntityManager em = getEntityManager();
        em.remove(em.contains(entity) ? entity : em.merge(entity));
    }

    public T findById(Object id) {
        return getEntityManager().find(entityClass, id);
    }

    public List<T> findAll() {
        return getEntityManager().createQuery("SELECT e FROM " + getEntityName() + " e ORDER BY e.id", entityClass)
                .getResultList();
    }

    /**
     * 明细: 主表(pid)下的全部行, 按seq排序
     */
    public List<T> findByPId(Object pid) {
        return getEntityManager().createQuery("SELECT e FROM " + getEntityName() + " e WHERE e.pid = :pid ORDER BY e.seq", entityClass)
                .setParameter("pid", pid).getResultList();
    }

    /**
     * Stores the master, then hands each detail list to the EJB of its key: edited rows are
     * updated, deleted rows removed and added rows stored.
     */
    public void persist(T entity, Map<SuperEJB, List<?>> detailAdded, Map<SuperEJB, List<?>> detailEdited,
            Map<SuperEJB, List<?>> detailDeleted) {
        persist(entity);
        saveDetails(detailAdded, detailEdited, detailDeleted);
    }

    public T update(T entity, Map<SuperEJB, List<?>> detailAdded, Map<SuperEJB, List<?>> detailEdited,
            Map<SuperEJB, List<?>> detailDeleted) {
        T e = update(entity);
        saveDetails(detailAdded, detailEdited, detailDeleted);
        return e;
    }

    public void delete(T entity, Map<SuperEJB, List<?>> detailDeleted) {
        saveDetails(null, null, detailDeleted);
        delete(entity);
    }

    protected void saveDetails(Map<SuperEJB, List<?>> detailAdded, Map<SuperEJB, List<?>> detailEdited,
            Map<SuperEJB, List<?>> detailDeleted) {
        if (detailEdited != null) {
            detailEdited.forEach((ejb, list) -> list.forEach(ejb::update));
        }
        if (detailDeleted != null) {
            detailDeleted.forEach((ejb, list) -> list.forEach(ejb::delete));
        }
        if (detailAdded != null) {
            detailAdded.forEach((ejb, list) -> list.forEach(ejb::persist));
        }
    }

    /**
     * One page of the rows that match every filter: a value holding '%' is matched with LIKE, any
     * other with '='. Values go in as query parameters.
     */
    public List<T> findByFilters(Map<String, Object> filters, int first, int pageSize, String sortField, boolean ascending) {
        String order = " ORDER BY e." + (sortField != null ? sortField + (ascending ? " ASC" : " DESC") : "id");
        TypedQuery<T> query = getEntityManager().createQuery("SELECT e FROM " + getEntityName() + " e" + where(filters) + order, entityClass);
        setParameters(query, filters);
        return query.setFirstResult(first).setMaxResults(pageSize).getResultList();
    }

    public int getRowCount(Map<String, Object> filters) {
        TypedQuery<Long> query = getEntityManager().createQuery("SELECT COUNT(e) FROM " + getEntityName() + " e" + where(filters), Long.class);
        setParameters(query, filters);
        return query.getSingleResult().intValue();
    }

    protected String getEntityName() {
        return getEntityManager().getMetamodel().entity(entityClass).getName();
    }

    private String where(Map<String, Object> filters) {
        StringBuilder sb = new StringBuilder(" WHERE 1 = 1");
        int i = 0;
        for (Map.Entry<String, Object> f : filters.entrySet()) {
            sb.append(" AND e.").append(f.getKey()).append(isLike(f.getValue()) ? " LIKE :p" : " = :p").append(i++);
        }
        return sb.toString();
    }

    private void setParameters(TypedQuery<?> query, Map<String, Object> filters) {
        int i = 0;
        for (Object value : filters.values()) {
            query.setParameter("p" + i++, value);
        }
    }

    private boolean isLike(Object value) {
        return value instanceof String && ((String) value).contains("%");
    }

}
