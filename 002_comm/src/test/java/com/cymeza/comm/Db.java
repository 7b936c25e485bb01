package com.cymeza.comm;

import static org.mockito.ArgumentMatchers.any;
import static org.mockito.Mockito.doAnswer;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import javax.faces.application.FacesMessage;
import javax.faces.context.ExternalContext;
import javax.faces.context.FacesContext;
import javax.persistence.Entity;
import javax.persistence.EntityManager;
import javax.persistence.MappedSuperclass;
import javax.persistence.Persistence;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.primefaces.context.RequestContext;

/**
 * The test database (H2 through EclipseLink), its entities and EJBs, and a current FacesContext
 * that records the messages.
 */
final class Db {

    /**
     * One static EntityManager for all tests, so the tests share it and must not run at the same
     * time.
     */
    static final EntityManager em = Persistence.createEntityManagerFactory("test").createEntityManager();
    /**
     * Filled by the addMessage answer set up in reset().
     */
    static final List<FacesMessage> messages = new ArrayList<>();
    static RequestContext requestContext;

    /** An EJB as the shop writes it; each bean action runs in one transaction, ended by commit(). */
    static class Ejb<T> extends SuperEJB<T> {
        Ejb(Class<T> entityClass) {
            super(entityClass);
        }

        @Override
        protected EntityManager getEntityManager() {
            // Opens a transaction on first use, so the calls of one bean action pile up until
            // commit().
            if (!em.getTransaction().isActive()) {
                em.getTransaction().begin();
            }
            return em;
        }
    }

    static void commit() {
        if (em.getTransaction().isActive()) {
            em.getTransaction().commit();
        }
        // Clearing detaches every entity, so later finds reload rows instead of cached objects.
        em.clear();
    }

    /** Empties the tables and makes a fresh FacesContext current. */
    static void reset() {
        // Rolls back whatever a failed test left open before emptying the tables.
        if (em.getTransaction().isActive()) {
            em.getTransaction().rollback();
        }
        em.getTransaction().begin();
        // Each entity name is emptied in its own bulk DELETE inside one transaction.
        for (String table : new String[]{"Master", "MLine1", "MLine2", "MLine3", "Doc", "DLine1", "DLine2", "DLine3"}) {
            em.createQuery("DELETE FROM " + table).executeUpdate();
        }
        commit();
        messages.clear();
        FacesContext fc = mock(FacesContext.class);
        ExternalContext ec = mock(ExternalContext.class);
        when(fc.getExternalContext()).thenReturn(ec);
        when(fc.getAttributes()).thenReturn(new HashMap<>());
        when(ec.getRequest()).thenReturn(mock(HttpServletRequest.class));
        when(ec.getResponse()).thenReturn(mock(HttpServletResponse.class));
        // Argument 1 of addMessage(clientId, message) is the FacesMessage.
        doAnswer(i -> messages.add(i.getArgument(1))).when(fc).addMessage(any(), any());
        // setCurrentInstance is protected on FacesContext; the Current subclass only makes it
        // callable from here.
        Current.set(fc);
        requestContext = mock(RequestContext.class);
        RequestContext.setCurrentInstance(requestContext, fc);
    }

    static String lastMessage() {
        // Throws if no message has been added since reset().
        return messages.get(messages.size() - 1).getDetail();
    }

    static <T> List<T> rows(Class<T> type, Object pid) {
        // Rows of one master, ordered by seq.
        return new Ejb<>(type).findByPId(pid);
    }

    abstract static class Current extends FacesContext {
        static void set(FacesContext fc) {
            setCurrentInstance(fc);
        }
    }

    @Entity(name = "Master")
    public static class Master extends SuperEntity {
        public String name;
    }

    /**
     * Master lines: pid is the Integer id of the master.
     */
    @MappedSuperclass
    public abstract static class Line extends SuperDetailEntity {
        public String item;
    }

    /**
     * Three entity types alike in all but name, so each detail table is a separate table.
     */
    @Entity(name = "MLine1")
    public static class MLine1 extends Line {
    }

    @Entity(name = "MLine2")
    public static class MLine2 extends Line {
    }

    @Entity(name = "MLine3")
    public static class MLine3 extends Line {
    }

    @Entity(name = "Doc")
    public static class Doc extends FormEntity {
        public String name;
    }

    /**
     * Form lines: pid is the String formid of the document.
     */
    @MappedSuperclass
    public abstract static class DLine extends FormDetailEntity {
        public String item;
    }

    @Entity(name = "DLine1")
    public static class DLine1 extends DLine {
    }

    @Entity(name = "DLine2")
    public static class DLine2 extends DLine {
    }

    @Entity(name = "DLine3")
    public static class DLine3 extends DLine {
    }
}
