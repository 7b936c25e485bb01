/*
 * Drives the master-detail beans with one, two and three detail tables. Their lines point at the
 * master by its generated id, so rows are read back by m.getId() after saved(). Lines are staged
 * in the bean's added, edited and deleted lists until update, persist or delete writes them in one
 * transaction that Db.commit() ends. Other tests cover seq numbering, the lists kept before a
 * save, and the verify and unverify rules.
 */
package com.cymeza.comm;

import static org.junit.jupiter.api.Assertions.*;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.cymeza.comm.Db.Line;
import com.cymeza.comm.Db.MLine1;
import com.cymeza.comm.Db.MLine2;
import com.cymeza.comm.Db.MLine3;
import com.cymeza.comm.Db.Master;

class MultiBeanTest {

    /**
     * The only bean here with real verify and unverify, used by the status test.
     */
    static class Multi1 extends SuperMultiManagedBean<Master, MLine1> {
        Multi1() {
            super(Master.class, MLine1.class);
            superEJB = new Db.Ejb<>(Master.class);
            detailEJB = new Db.Ejb<>(MLine1.class);
            model = new BaseLazyModel<Master>(superEJB);
        }

        /**
         * Writes the status only when the check before it passed.
         */
        void setStatus(boolean allowed, String status) {
            if (allowed) {
                currentEntity.setStatus(status);
                superEJB.update(currentEntity);
            }
        }

        @Override public void verify() { try { setStatus(doBeforeVerify(), "V"); } catch (Exception e) { fail(e); } }
        @Override public void unverify() { try { setStatus(doBeforeUnverify(), "N"); } catch (Exception e) { fail(e); } }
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
    }

    static class Multi2 extends SuperMulti2ManagedBean<Master, MLine1, MLine2> {
        Multi2() {
            super(Master.class, MLine1.class, MLine2.class);
            superEJB = new Db.Ejb<>(Master.class);
            detailEJB = new Db.Ejb<>(MLine1.class);
            detailEJB2 = new Db.Ejb<>(MLine2.class);
            model = new BaseLazyModel<Master>(superEJB);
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

    static class Multi3 extends SuperMulti3ManagedBean<Master, MLine1, MLine2, MLine3> {
        Multi3() {
            super(Master.class, MLine1.class, MLine2.class, MLine3.class);
            superEJB = new Db.Ejb<>(Master.class);
            detailEJB = new Db.Ejb<>(MLine1.class);
            detailEJB2 = new Db.Ejb<>(MLine2.class);
            detailEJB3 = new Db.Ejb<>(MLine3.class);
            model = new BaseLazyModel<Master>(superEJB);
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

    static List<String> items(List<? extends Line> rows) {
        // seq and item joined, so seq 3 with item "c" reads "3c".
        return rows.stream().map(l -> l.seq + l.item).collect(Collectors.toList());
    }

    /**
     * No formid here: lines are keyed by the generated master id, known only after persist and
     * reload.
     */
    static Master saved(SuperSingleManagedBean<Master> bean) {
        bean.persist();
        Db.commit();
        Master m = (Master) bean.getSuperEJB().findAll().get(0);
        bean.setCurrentEntity(m);
        return m;
    }

    @Test
    void masterWithOneDetailTable() {
        Multi1 bean = new Multi1();
        bean.construct();
        // Three lines confirmed in order get seq 1, 2 and 3.
        for (String item : new String[]{"a", "b", "c"}) {
            bean.createDetail();
            bean.getNewDetail().item = item;
            bean.doConfirmDetail();
        }
        Master m = saved(bean);
        assertEquals(Arrays.asList("1a", "2b", "3c"), items(Db.rows(MLine1.class, m.getId())));

        List<MLine1> rows = bean.getDetailList();
        bean.editDetail(rows.get(0));
        // The row is changed through the shown list, so confirming queues the changed object.
        rows.get(0).item = "x";
        bean.doConfirmDetail();
        bean.deleteDetail(rows.get(1));
        bean.createDetail();
        bean.getNewDetail().item = "d";
        bean.doConfirmDetail();
        bean.update();
        Db.commit();
        assertEquals("更新成功", Db.lastMessage());
        assertEquals(Arrays.asList("1x", "2d", "3c"), items(Db.rows(MLine1.class, m.getId())));
        // After a successful update all three pending lists are emptied.
        assertTrue(bean.getAddedDetailList().isEmpty() && bean.getEditedDetailList().isEmpty() && bean.getDeletedDetailList().isEmpty());

        bean.delete();
        Db.commit();
        assertEquals("删除成功", Db.lastMessage());
        assertNull(bean.getSuperEJB().findById(m.getId()));
        // The lines are removed along with the master.
        assertTrue(Db.rows(MLine1.class, m.getId()).isEmpty());
    }

    @Test
    void seqGapsAndPendingLists() {
        Multi1 bean = new Multi1();
        bean.construct();
        // With no rows the first free seq is 1.
        assertEquals(1, bean.getMaxSeq(null));
        bean.createDetail();
        bean.doConfirmDetail();
        bean.createDetail();
        bean.doConfirmDetail();
        List<MLine1> shown = bean.getDetailList();
        assertEquals(2, shown.size(), "two unsaved rows are both confirmed");
        // With seqs 4 and 2 the lowest unused number is 1; with 1 and 2 it is 3, so the method
        // returns the first gap, not the highest seq plus one.
        shown.get(0).seq = 4;
        assertEquals(1, bean.getMaxSeq(shown));
        shown.get(0).seq = 1;
        assertEquals(3, bean.getMaxSeq(shown));

        // This line has no id yet, so it sits only in the added list.
        MLine1 pending = shown.get(0);
        bean.editDetail(pending);
        bean.doConfirmDetail();
        // Confirming an edit of an unsaved line leaves it as a pending insert.
        assertTrue(bean.getEditedDetailList().isEmpty(), "a pending insert is not queued as edited");
        // Deleting it removes it from the added list, leaving 1, and queues nothing for deletion.
        bean.deleteDetail(pending);
        assertEquals(1, bean.getAddedDetailList().size());
        assertTrue(bean.getDeletedDetailList().isEmpty(), "an unsaved row is only forgotten");

        // Two objects with id 99 stand for one stored row and its reloaded copy; BaseEntity makes
        // them equal.
        MLine1 stored = new MLine1();
        stored.setId(99);
        MLine1 reloaded = new MLine1();
        reloaded.setId(99);
        shown.add(stored);
        bean.editDetail(stored);
        bean.doConfirmDetail();
        assertEquals(Arrays.asList(stored), bean.getEditedDetailList());
        bean.deleteDetail(stored);
        // Deleting the stored row drops it from the edited list and queues it; deleting the equal
        // copy adds no second entry.
        bean.deleteDetail(reloaded);
        assertTrue(bean.getEditedDetailList().isEmpty());
        assertEquals(Arrays.asList(stored), bean.getDeletedDetailList());
        assertFalse(shown.contains(stored));
    }

    @Test
    void verifyAndUnverifyFollowTheStoredStatus() {
        Multi1 bean = new Multi1();
        bean.construct();
        Master m = saved(bean);
        bean.unverify();
        assertEquals("状态已变更", Db.lastMessage());
        bean.verify();
        Db.commit();
        assertEquals("V", ((Master) bean.getSuperEJB().findById(m.getId())).getStatus());
        bean.verify();
        assertEquals("状态已变更", Db.lastMessage());
        bean.delete();
        assertEquals("删除检核失败", Db.lastMessage());
        assertNotNull(bean.getSuperEJB().findById(m.getId()));
        bean.unverify();
        Db.commit();
        assertEquals("N", ((Master) bean.getSuperEJB().findById(m.getId())).getStatus());
    }

    @Test
    void masterWithTwoDetailTables() {
        Multi2 bean = new Multi2();
        bean.construct();
        bean.createDetail();
        bean.doConfirmDetail();
        bean.createDetail2();
        bean.getNewDetail2().item = "a";
        bean.doConfirmDetail2();
        Master m = saved(bean);
        assertEquals(Arrays.asList("1a"), items(Db.rows(MLine2.class, m.getId())));
        assertEquals(1, Db.rows(MLine1.class, m.getId()).size());

        // Deleting the only line of the second table frees seq 1, so the new line "b" is stored as
        // "1b".
        bean.deleteDetail2(bean.getDetailList2().get(0));
        bean.createDetail2();
        bean.getNewDetail2().item = "b";
        bean.doConfirmDetail2();
        bean.update();
        Db.commit();
        assertEquals(Arrays.asList("1b"), items(Db.rows(MLine2.class, m.getId())));

        bean.delete();
        Db.commit();
        assertTrue(Db.rows(MLine1.class, m.getId()).isEmpty() && Db.rows(MLine2.class, m.getId()).isEmpty());
        assertTrue(bean.getSuperEJB().findAll().isEmpty());
    }

    @Test
    void masterWithThreeDetailTables() {
        Multi3 bean = new Multi3();
        bean.construct();
        // The first table gets no lines here; only tables 2 and 3 are filled.
        bean.createDetail2();
        bean.doConfirmDetail2();
        bean.createDetail3();
        bean.getNewDetail3().item = "a";
        bean.doConfirmDetail3();
        bean.createDetail3();
        bean.getNewDetail3().item = "b";
        bean.doConfirmDetail3();
        Master m = saved(bean);
        assertEquals(Arrays.asList("1a", "2b"), items(Db.rows(MLine3.class, m.getId())));
        assertEquals(1, Db.rows(MLine2.class, m.getId()).size());

        bean.editDetail3(bean.getDetailList3().get(1));
        bean.getCurrentDetail3().item = "c";
        bean.doConfirmDetail3();
        bean.deleteDetail3(bean.getDetailList3().get(0));
        bean.update();
        Db.commit();
        assertEquals(Arrays.asList("2c"), items(Db.rows(MLine3.class, m.getId())));

        bean.delete();
        Db.commit();
        // The first table had no lines, so only tables 2 and 3 are checked.
        assertTrue(Db.rows(MLine2.class, m.getId()).isEmpty() && Db.rows(MLine3.class, m.getId()).isEmpty());
        assertTrue(bean.getSuperEJB().findAll().isEmpty());
    }
}
