/*
 * Backs a master-detail page. It holds the detail rows of the current master, plus three change
 * lists that record which rows must be inserted, updated or removed on save. createDetail and
 * editDetail put a row into currentDetail, doConfirmDetail files it into the change lists, and
 * deleteDetail cancels a pending insert or queues a removal. init registers the change lists in
 * per-EJB maps, so persist, update and delete can pass each detail table to the EJB layer at once.
 * construct must run before init, because init writes into the maps built there.
 */
package com.cymeza.comm;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.primefaces.event.SelectEvent;
import org.primefaces.event.UnselectEvent;

/**
 * 多页签对象管理基础类
 *
 * @param <T>          Entity
 * @param <D1>         Detail1 #明细类
 */
public abstract class SuperMultiManagedBean<T extends SuperEntity, D1 extends SuperDetailEntity> extends SuperSingleManagedBean<T> {

    /**
     * Class used by createDetail to instantiate new rows reflectively, so it needs an accessible
     * no-arg constructor.
     */
    protected Class<D1> detailClass;

    protected SuperEJB detailEJB;

    protected D1 newDetail;
    protected D1 currentDetail;

    /**
     * Rows shown for the current master; setCurrentEntity reloads it and leaves it non-null.
     */
    protected List<D1> detailList;

    /**
     * addedDetailList holds rows not yet stored, editedDetailList holds stored rows that were
     * changed, and deletedDetailList holds stored rows to remove. deleteDetail keeps a row that is
     * only in addedDetailList out of deletedDetailList.
     */
    protected List<D1> addedDetailList;
    protected List<D1> editedDetailList;
    protected List<D1> deletedDetailList;

    /**
     * Each map is keyed by a detail EJB and maps to that table's change list. persist walks every
     * entry, so any entry in these maps is written the same way as the one init adds.
     */
    protected HashMap<SuperEJB, List<?>> detailAdded;
    protected HashMap<SuperEJB, List<?>> detailEdited;
    protected HashMap<SuperEJB, List<?>> detailDeleted;

    public SuperMultiManagedBean() {
        super();
    }

    public SuperMultiManagedBean(Class<T> entityClass, Class<D1> detailClass) {
        super();
        this.entityClass = entityClass;
        this.detailClass = detailClass;
    }

    @Override
    public void construct() {
        // The lists and maps are built here because init dereferences the maps and would throw
        // NullPointerException without them.
        addedDetailList = new ArrayList();
        editedDetailList = new ArrayList();
        deletedDetailList = new ArrayList();
        detailAdded = new HashMap();
        detailEdited = new HashMap();
        detailDeleted = new HashMap();
        super.construct();
    }

    @Override
    public void destory() {
        // The lists are emptied before they are detached, so any other holder of the same list
        // objects, such as the maps, also sees them empty.
        if (addedDetailList != null) {
            addedDetailList.clear();
        }
        if (editedDetailList != null) {
            editedDetailList.clear();
        }
        if (deletedDetailList != null) {
            deletedDetailList.clear();
        }

        setAddedDetailList(null);
        setEditedDetailList(null);
        setDeletedDetailList(null);
        super.destory();
    }

    @Override
    public void create() {
        super.create();
        // Clearing instead of assigning new lists keeps the same list objects that init placed in
        // the maps, so later saves still read them.
        if (detailList != null && !detailList.isEmpty()) {
            detailList.clear();
        }
        if (addedDetailList != null && !addedDetailList.isEmpty()) {
            addedDetailList.clear();
        }
        if (editedDetailList != null && !editedDetailList.isEmpty()) {
            editedDetailList.clear();
        }
        if (deletedDetailList != null && !deletedDetailList.isEmpty()) {
            deletedDetailList.clear();
        }
    }

    public void createDetail() {
        // An existing newDetail is reused, so asking for a new row twice keeps the unconfirmed row
        // and its sequence.
        if (getNewDetail() != null) {
        } else {
            try {
                newDetail = detailClass.newInstance();
                // Sequence is the lowest free number, for example 3 when the rows hold 1, 2 and 4.
                newDetail.setSeq(getMaxSeq(detailList));
            } catch (InstantiationException | IllegalAccessException ex) {
                // On failure newDetail stays null, so the following line leaves currentDetail null
                // too.
                Logger.getLogger(SuperSingleManagedBean.class.getName()).log(Level.SEVERE, null, ex);
                showErrorMsg("Error", ex.getMessage());
            }
        }
        setCurrentDetail(newDetail);
    }

    /**
     * Reflection failures are handled inside createDetail(), so they still return path; "error"
     * comes back only for other exceptions.
     */
    public String createDetail(String path) {
        try {
            this.createDetail();
            return path;
        } catch (Exception e) {
            return "error";
        }
    }

    public void deleteDetail() {
        if (currentDetail != null) {
            try {
                deleteDetail(currentDetail);
                setCurrentDetail(null);
            } catch (Exception e) {
                showErrorMsg("Error", e.getMessage());
            }
        } else {
            showWarnMsg("Warn", "没有可删除数据");
        }
    }

    public void deleteDetail(D1 entity) {
        if (entity != null) {
            try {
                // A row that was only added never reached the database, so dropping it from the
                // pending inserts is enough. A stored row loses any pending edit and is queued
                // once for deletion.
                if (addedDetailList.contains(entity)) {
                    addedDetailList.remove(entity);
                } else {
                    if (editedDetailList.contains(entity)) {
                        editedDetailList.remove(entity);
                    }
                    if (!deletedDetailList.contains(entity)) {
                        deletedDetailList.add(entity);
                    }
                }
                // Removing the row from detailList keeps the displayed rows in step. A null
                // detailList throws here and is reported by the catch below.
                if (detailList.contains(entity)) {
                    this.getDetailList().remove(entity);
                }
                showInfoMsg("Info", "删除成功");
            } catch (Exception e) {
                showErrorMsg("Error", e.getMessage());
            }
        } else {
            showWarnMsg("Warn", "没有可删除数据");
        }
    }

    @Override
    protected boolean doAfterPersist() throws Exception {
        // The change lists are cleared in place so the maps registered in init stay valid for the
        // next save.
        getAddedDetailList().clear();
        getEditedDetailList().clear();
        getDeletedDetailList().clear();
        setNewDetail(null);
        setCurrentDetail(null);
        return super.doAfterPersist();
    }

    @Override
    protected boolean doAfterUpdate() throws Exception {
        getAddedDetailList().clear();
        getEditedDetailList().clear();
        getDeletedDetailList().clear();
        setNewDetail(null);
        setCurrentDetail(null);
        return super.doAfterUpdate();
    }

    @Override
    protected boolean doBeforeUpdate() throws Exception {
        // Added and edited rows are stamped with the current master's id as pid before the EJB
        // writes them. Without a current master the update is refused.
        if (currentEntity != null) {
            if (addedDetailList != null && !addedDetailList.isEmpty()) {
                for (D1 detail : addedDetailList) {
                    detail.setPid(((SuperEntity) currentEntity).getId());
                }
            }
            if (editedDetailList != null && !editedDetailList.isEmpty()) {
                for (D1 detail : editedDetailList) {
                    detail.setPid(((SuperEntity) currentEntity).getId());
                }
            }
            return super.doBeforeUpdate();
        } else {
            return false;
        }
    }

    @Override
    protected boolean doBeforeDelete(T entity) throws Exception {
        try {
            // The master is reloaded, and deletion is allowed only while its stored status is "N".
            // detailList is then reloaded from the database so delete() removes every stored row,
            // not just those on screen.
            T e = (T) superEJB.findById(entity.getId());
            if (e == null
                    || !"N".equals(e.getStatus())) {
                this.showWarnMsg("Warn", "数据已被修改");
                return false;
            }
            if (detailList != null && !detailList.isEmpty()) {
                detailList.clear();
            }
            detailList = detailEJB.findByPId(entity.getId());
        } catch (Exception e) {
            // The failure is rethrown as a plain Exception carrying only the original message.
            throw new Exception(e.getMessage());
        }
        return true;
    }

    @Override
    protected boolean doBeforeUnverify() throws Exception {
        if (currentEntity == null) {
            this.showWarnMsg("Warn", "没有可更新数据");
            return false;
        }
        // Unverify needs the stored status to be "V". The fresh detail rows are loaded before the
        // superclass check runs.
        T e = (T) superEJB.findById(((SuperEntity) currentEntity).getId());
        if (!"V".equals(e.getStatus())) {
            this.showWarnMsg("Warn", "状态已变更");
            return false;
        }

        if (detailList != null && !detailList.isEmpty()) {
            detailList.clear();
        }
        detailList = detailEJB.findByPId(((SuperEntity) currentEntity).getId());
        return super.doBeforeUnverify();
    }

    @Override
    protected boolean doBeforeVerify() throws Exception {
        if (currentEntity == null) {
            this.showWarnMsg("Warn", "没有可更新数据");
            return false;
        }
        // Verify is refused when the stored row is already "V". This compares the database copy,
        // not currentEntity.
        T e = (T) superEJB.findById(((SuperEntity) currentEntity).getId());
        if ("V".equals(e.getStatus())) {
            this.showWarnMsg("Warn", "状态已变更");
            return false;
        }

        if (detailList != null && !detailList.isEmpty()) {
            detailList.clear();
        }
        detailList = detailEJB.findByPId(((SuperEntity) currentEntity).getId());
        return super.doBeforeVerify();
    }

    public void doConfirmDetail() {
        // Two cases are handled. If currentDetail is the pending new row, it is added once, and
        // only when no row in detailList equals it; otherwise both newDetail and currentDetail
        // stay set. Any other selected row that is not a pending insert is queued as edited.
        if (newDetail != null && newDetail.equals(currentDetail)) {
            if (!addedDetailList.contains(newDetail)) {
                boolean flag = true;
                for (D1 detail : detailList) {
                    if (detail.equals(newDetail)) {
                        flag = false;
                    }
                }
                if (flag) {
                    addedDetailList.add(newDetail);
                    detailList.add(newDetail);
                    setNewDetail(null);
                    setCurrentDetail(null);
                }
            }
        } else if (currentDetail != null && !addedDetailList.contains(currentDetail)) {
            editedDetailList.add(currentDetail);
            setCurrentDetail(null);
        }
    }

    public void editDetail(D1 entity) {
        if (entity != null) {
            setCurrentDetail(entity);
        }
    }

    public String editDetail(D1 entity, String path) {
        editDetail(entity);
        // Returns an empty outcome when entity was null and no row had been selected.
        if (this.getCurrentDetail() != null) {
            return path;
        } else {
            return "";
        }
    }

    /**
     * Returns the smallest missing sequence number in 1..max, or max+1 when there is no gap, and 1
     * for a null or empty list. For example, {1, 2, 3} gives 4 and {2, 3} gives 1. The search
     * scans the list once per candidate number.
     */
    protected int getMaxSeq(List<? extends SuperDetailEntity> list) {
        if (list != null && !list.isEmpty()) {
            int seq = 0;
            for (SuperDetailEntity entity : list) {
                if (entity.getSeq() > seq) {
                    seq = entity.getSeq();
                }
            }
            boolean b = true;
            for (int i = 1; i <= seq; i++) {
                boolean ret = true;
                for (SuperDetailEntity entity : list) {
                    if (entity.getSeq() == i) {
                        ret = false;
                        break;
                    }
                }
                if (ret) {
                    return i;
                }
            }
            return b ? seq + 1 : 0;
        } else {
            return 1;
        }
    }

    @SuppressWarnings("override")
    public void handleDetailRowSelect(SelectEvent event) {
        // The selected table row is taken as the detail type through an unchecked cast.
        setCurrentDetail((D1) ((SuperDetailEntity) event.getObject()));
    }

    public void handleDetailRowUnselect(UnselectEvent event) {
        setCurrentDetail(null);
    }

    public void handleDialogReturnWhenDetailEdit(SelectEvent event) {
    }

    public void handleDialogReturnWhenDetailNew(SelectEvent event) {
    }

    @Override
    public void init() {
        // detailEJB must already be assigned. The maps store the list objects themselves, so later
        // clear calls on the lists are seen through the maps.
        detailAdded.put(detailEJB, addedDetailList);
        detailEdited.put(detailEJB, editedDetailList);
        detailDeleted.put(detailEJB, deletedDetailList);
        super.init();
    }

    @Override
    public void persist() {
        if (getNewEntity() != null) {
            try {
                // The master is persisted first so its generated id exists. Edited rows are then
                // updated, deleted rows removed and added rows inserted, each under that id as
                // pid, for every detail table in the maps.
                if (doBeforePersist()) {
                    superEJB.persist(newEntity);
                    // The generated id is unboxed into a local so the lambdas below can capture
                    // it.
                    int pid = ((SuperEntity) newEntity).getId();
                    detailEdited.forEach((ejb, rows) -> rows.forEach((detail) -> {
                        ((SuperDetailEntity) detail).setPid(pid);
                        ejb.update(detail);
                    }));
                    detailDeleted.forEach((ejb, rows) -> rows.forEach((detail) -> {
                        ejb.delete(detail);
                    }));
                    detailAdded.forEach((ejb, rows) -> rows.forEach((detail) -> {
                        ((SuperDetailEntity) detail).setPid(pid);
                        ejb.persist(detail);
                    }));
                    // The result of doAfterPersist is not checked, and the success message follows
                    // regardless.
                    doAfterPersist();
                    showInfoMsg("Info", "更新成功!");
                } else {
                    showErrorMsg("Error", "更新前检核失败");
                }
            } catch (Exception e) {
                showErrorMsg("Error", e.getMessage());
            }
        } else {
            showWarnMsg("Warn", "没有可更新数据");
        }
    }

    @Override
    public void update() {
        if (currentEntity != null) {
            try {
                if (doBeforeUpdate()) {
                    // The master and all three change maps go to the EJB in one call, which
                    // carries out the detail writes.
                    superEJB.update(currentEntity, detailAdded, detailEdited, detailDeleted);
                    doAfterUpdate();
                    showInfoMsg("Info", "更新成功");
                } else {
                    showErrorMsg("Error", "更新前检核失败");
                }

            } catch (Exception e) {
                showErrorMsg("Error", e.toString());
            }
        } else {
            showWarnMsg("Warn", "没有可更新数据");
        }
    }

    @Override
    public void delete(T entity) {
        if (entity != null) {
            try {
                if (doBeforeDelete(entity)) {
                    // The deletion list is swapped for the full detailList that doBeforeDelete
                    // loaded, so the EJB removes every detail row with the master. The pending
                    // deletion list is put back afterwards. remove(key, value) removes the entry
                    // only while it still maps to that list.
                    detailDeleted.remove(detailEJB, deletedDetailList);
                    detailDeleted.put(detailEJB, detailList);
                    superEJB.delete(entity, detailDeleted);
                    detailDeleted.remove(detailEJB, detailList);
                    detailDeleted.put(detailEJB, deletedDetailList);
                    doAfterDelete();
                    showInfoMsg("Info", "删除成功");
                } else {
                    this.showWarnMsg("Warn", "删除检核失败");
                }
            } catch (Exception e) {
                showErrorMsg("Error", e.getMessage());
            }
        } else {
            showWarnMsg("Warn", "没有可删除数据");
        }
    }

    @Override
    public void setCurrentEntity(T currentEntity) {
        super.setCurrentEntity(currentEntity);
        // The previous rows are cleared in place before the new master's rows are loaded. A master
        // without an id keeps an empty list, and the final check keeps detailList non-null for the
        // other methods.
        if (detailList != null) {
            detailList.clear();
        }
        if (currentEntity != null && currentEntity.getId() != null) {
            setDetailList(detailEJB.findByPId(currentEntity.getId()));
        }
        if (detailList == null) {
            detailList = new ArrayList();
        }
    }

    public SuperEJB getDetailEJB() {
        return detailEJB;
    }

    public void setDetailEJB(SuperEJB detailEJB) {
        this.detailEJB = detailEJB;
    }

    public D1 getNewDetail() {
        return newDetail;
    }

    public void setNewDetail(D1 newDetail) {
        this.newDetail = newDetail;
    }

    public D1 getCurrentDetail() {
        return currentDetail;
    }

    public void setCurrentDetail(D1 currentDetail) {
        this.currentDetail = currentDetail;
    }

    public List<D1> getDetailList() {
        return detailList;
    }

    public void setDetailList(List<D1> detailList) {
        this.detailList = detailList;
    }

    public List<D1> getAddedDetailList() {
        return addedDetailList;
    }

    public void setAddedDetailList(List<D1> addedDetailList) {
        this.addedDetailList = addedDetailList;
    }

    public List<D1> getEditedDetailList() {
        return editedDetailList;
    }

    public void setEditedDetailList(List<D1> editedDetailList) {
        this.editedDetailList = editedDetailList;
    }

    public List<D1> getDeletedDetailList() {
        return deletedDetailList;
    }

    public void setDeletedDetailList(List<D1> deletedDetailList) {
        this.deletedDetailList = deletedDetailList;
    }
}
