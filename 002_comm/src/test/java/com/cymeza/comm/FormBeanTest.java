/*
 * Drives the document beans with zero, one, two and three detail tables against the test database.
 * Their detail rows point at the document by formid, so every test stores the document as "F1" and
 * reads lines back by that key. A test stages lines through create and confirm, stores through
 * saved(), then edits, verifies and deletes, and checks the rows read back and the last message.
 */
package com.cymeza.comm;

import static org.junit.jupiter.api.Assertions.*;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.cymeza.comm.Db.DLine;
import com.cymeza.comm.Db.DLine1;
import com.cymeza.comm.Db.DLine2;
import com.cymeza.comm.Db.DLine3;
import com.cymeza.comm.Db.Doc;

class FormBeanTest {

    /**
     * The base constructor gets only the entity class, so each test bean sets its EJB and model
     * itself; the other overrides are empty because these tests never call them.
     */
    static class Single extends FormSingleManagedBean<Doc> {
        Single() {
            super(Doc.class);
            superEJB = new Db.Ejb<>(Doc.class);
            model = new BaseLazyModel<Doc>(superEJB);
        }

        @Override protected void buildJsonObject() {}
        @Override protected void buildJsonArray() {}
        @Override public String getAppDataPath() { return null; }
        @Override public String getAppImgPath() { return null; }
        @Override public String getPersistenceUnitName() { return "test"; }
        @Override public void print() {}
        @Override public void preview() {}
        @Override public void pull() {}
        @Override public void push() {}
        @Override protected void setToolBar() {}
        @Override public void unverify() {}
        @Override public void verify() {}
    }

    static class Multi1 extends FormMultiManagedBean<Doc, DLine1> {
        Multi1() {
            super(Doc.class, DLine1.class);
            superEJB = new Db.Ejb<>(Doc.class);
            detailEJB = new Db.Ejb<>(DLine1.class);
            model = new BaseLazyModel<Doc>(superEJB);
        }

        /**
         * Sets "V" only when doBeforeVerify allows it; any exception fails the test.
         */
        @Override public void verify() {
            try {
                if (doBeforeVerify()) {
                    currentEntity.setStatus("V");
                    superEJB.update(currentEntity);
                }
            } catch (Exception e) {
                fail(e);
            }
        }

        @Override protected void buildJsonObject() {}
        @Override protected void buildJsonArray() {}
        @Override public String getAppDataPath() { return null; }
        @Override public String getAppImgPath() { return null; }
        @Override public String getPersistenceUnitName() { return "test"; }
        @Override public void print() {}
        @Override public void preview() {}
        @Override public void pull() {}
        @Override public void push() {}
        @Override protected void setToolBar() {}
        @Override public void unverify() {}
    }

    static class Multi3 extends FormMulti3ManagedBean<Doc, DLine1, DLine2, DLine3> {
        Multi3() {
            super(Doc.class, DLine1.class, DLine2.class, DLine3.class);
            superEJB = new Db.Ejb<>(Doc.class);
            detailEJB = new Db.Ejb<>(DLine1.class);
            detailEJB2 = new Db.Ejb<>(DLine2.class);
            detailEJB3 = new Db.Ejb<>(DLine3.class);
            model = new BaseLazyModel<Doc>(superEJB);
        }

        @Override protected void buildJsonObject() {}
        @Override protected void buildJsonArray() {}
        @Override public String getAppDataPath() { return null; }
        @Override public String getAppImgPath() { return null; }
        @Override public String getPersistenceUnitName() { return "test"; }
        @Override public void print() {}
        @Override public void preview() {}
        @Override public void pull() {}
        @Override public void push() {}
        @Override protected void setToolBar() {}
        @Override public void unverify() {}
        @Override public void verify() {}
    }

    static class Multi2 extends FormMulti2ManagedBean<Doc, DLine1, DLine2> {
        Multi2() {
            super(Doc.class, DLine1.class, DLine2.class);
            superEJB = new Db.Ejb<>(Doc.class);
            detailEJB = new Db.Ejb<>(DLine1.class);
            detailEJB2 = new Db.Ejb<>(DLine2.class);
            model = new BaseLazyModel<Doc>(superEJB);
        }

        @Override protected void buildJsonObject() {}
        @Override protected void buildJsonArray() {}
        @Override public String getAppDataPath() { return null; }
        @Override public String getAppImgPath() { return null; }
        @Override public String getPersistenceUnitName() { return "test"; }
        @Override public void print() {}
        @Override public void preview() {}
        @Override public void pull() {}
        @Override public void push() {}
        @Override protected void setToolBar() {}
        @Override public void unverify() {}
        @Override public void verify() {}
    }

    @BeforeEach
    void setUp() {
        Db.reset();
    }

    static List<String> items(Class<? extends DLine> type) {
        // Each line becomes seq and item joined, so seq 1 with item "a" reads "1a".
        return Db.rows(type, "F1").stream().map(l -> l.getSeq() + l.item).collect(Collectors.toList());
    }

    static Doc saved(SuperSingleManagedBean<Doc> bean) {
        // The formid is set before persist because detail rows are read back by pid "F1".
        bean.getNewEntity().setFormid("F1");
        bean.persist();
        Db.commit();
        // After reset this is the only document; making it current lets update and delete act on
        // the stored row.
        Doc d = (Doc) bean.getSuperEJB().findAll().get(0);
        bean.setCurrentEntity(d);
        return d;
    }

    @Test
    void formSingleStoresUpdatesAndDeletes() {
        Single bean = new Single();
        bean.construct();
        Doc d = saved(bean);
        d.name = "n";
        bean.update();
        Db.commit();
        // The commit cleared the EntityManager, so this find reads the stored name.
        assertEquals("n", ((Doc) bean.getSuperEJB().findById(d.getId())).name);
        bean.delete();
        Db.commit();
        assertTrue(bean.getSuperEJB().findAll().isEmpty());
    }

    @Test
    void formWithOneDetailTableKeyedByFormid() {
        Multi1 bean = new Multi1();
        bean.construct();
        // Two lines confirmed in order get seq 1 and 2.
        for (String item : new String[]{"a", "b"}) {
            bean.createDetail();
            bean.getNewDetail().item = item;
            bean.doConfirmDetail();
        }
        saved(bean);
        assertEquals(Arrays.asList("1a", "2b"), items(DLine1.class));

        bean.editDetail(bean.getDetailList().get(1));
        bean.getCurrentDetail().item = "x";
        bean.doConfirmDetail();
        bean.deleteDetail(bean.getDetailList().get(0));
        bean.createDetail();
        bean.getNewDetail().item = "c";
        bean.doConfirmDetail();
        bean.update();
        Db.commit();
        assertEquals(Arrays.asList("1c", "2x"), items(DLine1.class));

        // The first verify is committed; the second finds the stored status already "V" and is
        // refused.
        bean.verify();
        Db.commit();
        bean.verify();
        assertEquals("状态已变更!", Db.lastMessage());
        // A verified document cannot be deleted, so both lines stay.
        bean.delete();
        assertEquals("删除检核失败", Db.lastMessage());
        assertEquals(2, items(DLine1.class).size());
    }

    @Test
    void formWithTwoDetailTables() {
        Multi2 bean = new Multi2();
        bean.construct();
        // A line with no item is still stored.
        bean.createDetail();
        bean.doConfirmDetail();
        bean.createDetail2();
        bean.getNewDetail2().item = "a";
        bean.doConfirmDetail2();
        saved(bean);
        assertEquals(1, items(DLine1.class).size());
        assertEquals(Arrays.asList("1a"), items(DLine2.class));

        // Deleting the document removes the lines of both tables with it.
        bean.delete();
        Db.commit();
        assertTrue(items(DLine1.class).isEmpty() && items(DLine2.class).isEmpty());
        assertTrue(bean.getSuperEJB().findAll().isEmpty());
    }

    @Test
    void formWithThreeDetailTables() {
        Multi3 bean = new Multi3();
        bean.construct();
        bean.createDetail();
        bean.doConfirmDetail();
        bean.createDetail2();
        bean.doConfirmDetail2();
        bean.createDetail3();
        bean.getNewDetail3().item = "a";
        bean.doConfirmDetail3();
        saved(bean);
        assertEquals(1, items(DLine1.class).size());
        assertEquals(1, items(DLine2.class).size());
        assertEquals(Arrays.asList("1a"), items(DLine3.class));

        // The one line of the third table is edited in place, keeping seq 1.
        bean.editDetail3(bean.getDetailList3().get(0));
        bean.getCurrentDetail3().item = "b";
        bean.doConfirmDetail3();
        bean.update();
        Db.commit();
        assertEquals(Arrays.asList("1b"), items(DLine3.class));

        // All three detail tables are emptied along with the document.
        bean.delete();
        Db.commit();
        assertTrue(items(DLine1.class).isEmpty() && items(DLine2.class).isEmpty() && items(DLine3.class).isEmpty());
        assertTrue(bean.getSuperEJB().findAll().isEmpty());
    }
}
