/*
 * Extends the two-grid master-detail form bean with a second detail grid of type D2. It keeps the
 * grid's rows in detailList2 and the unsaved changes in added, edited and deleted lists. UI
 * actions (create, confirm, edit, delete and row selection) only move rows between these lists and
 * never touch the database. init registers the pending lists under detailEJB2 in the inherited
 * detailAdded, detailEdited and detailDeleted maps, so construct must run first to allocate them.
 * Save hooks stamp parent ids before writing and reset the pending state afterwards, and delete
 * removes the parent together with every stored D2 row.
 */
package com.cymeza.comm;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.faces.application.FacesMessage;

import org.primefaces.event.SelectEvent;
import org.primefaces.event.UnselectEvent;

public abstract class FormMulti2ManagedBean<T extends FormEntity, D1 extends FormDetailEntity, D2 extends FormDetailEntity>
        extends FormMultiManagedBean<T, D1> {

    /**
     * Class that createDetail2 instantiates by reflection, so it needs an accessible no-argument
     * constructor.
     */
    protected Class<D2> detailClass2;
    /**
     * Loads D2 rows by parent formid and serves as this grid's key in the inherited change maps.
     */
    protected SuperEJB detailEJB2;
    /**
     * Draft from createDetail2 that is not yet in detailList2; doConfirmDetail2 treats the current
     * row as new when it equals this field.
     */
    protected D2 newDetail2;
    protected D2 currentDetail2;
    protected List<D2> detailList2;
    /**
     * deleteDetail2 keeps added and deleted apart: a pending addition is just dropped, and a row
     * queued for deletion is taken out of the edited list first.
     */
    protected List<D2> addedDetailList2;
    protected List<D2> editedDetailList2;
    protected List<D2> deletedDetailList2;

    public FormMulti2ManagedBean() {
    }

    public FormMulti2ManagedBean(java.lang.Class<T> entityClass, java.lang.Class<D1> detailClass, java.lang.Class<D2> detailClass2) {
        this.entityClass = entityClass;
        this.detailClass = detailClass;
        this.detailClass2 = detailClass2;
    }

    @Override
    public void construct() {
        setAddedDetailList2(new ArrayList<D2>());
        setEditedDetailList2(new ArrayList<D2>());
        setDeletedDetailList2(new ArrayList<D2>());
        super.construct();
    }

    @Override
    public void destory() {
        if (getAddedDetailList2() != null) {
            getAddedDetailList2().clear();
        }

        if (getEditedDetailList2() != null) {
            getEditedDetailList2().clear();
        }

        if (getDeletedDetailList2() != null) {
            getDeletedDetailList2().clear();
        }

        setAddedDetailList2(null);
        setEditedDetailList2(null);
        setDeletedDetailList2(null);
        super.destory();
    }

    @Override
    public void create() {
        super.create();

        if (detailList2 != null && !detailList2.isEmpty()) {
            detailList2.clear();
        }

        if (addedDetailList2 != null && !addedDetailList2.isEmpty()) {
            addedDetailList2.clear();
        }

        if (editedDetailList2 != null && !editedDetailList2.isEmpty()) {
            editedDetailList2.clear();
        }

        if (deletedDetailList2 != null && !deletedDetailList2.isEmpty()) {
            deletedDetailList2.clear();
        }
    }

    /**
     * Reuses a draft that is still pending, so repeated calls return the same row. If reflection
     * fails, the error is logged and shown, newDetail2 stays null and the current row becomes
     * null.
     */
    public void createDetail2() {
        if (getNewDetail2() == null) {
            try {
                newDetail2 = detailClass2.newInstance();
                newDetail2.setSeq(getMaxSeq(detailList2));
            } catch (InstantiationException | IllegalAccessException ex) {
                Logger.getLogger(SuperSingleManagedBean.class.getName()).log(Level.SEVERE, null, ex);
                showMsg(FacesMessage.SEVERITY_FATAL, "Fatal", ex.getMessage());
            }
        }

        setCurrentDetail2(newDetail2);
    }

    /**
     * createDetail2 handles reflection errors itself, so "error" comes back only for other runtime
     * exceptions, such as a null detailClass2.
     */
    public String createDetail2(String path) {
        try {
            createDetail2();
            return path;
        } catch (Exception e) {
            return "error";
        }
    }

    public void deleteDetail2() {
        if (currentDetail2 != null) {
            try {
                deleteDetail2(currentDetail2);
                setCurrentDetail2(null);
            } catch (Exception e) {
                showErrorMsg("Error", e.getMessage());
            }
        } else {
            showWarnMsg("Warn", "没有可删除数据");
        }
    }

    /**
     * A row still in addedDetailList2 was never saved, so it is simply dropped. Example: a loaded
     * row that was edited and then deleted ends with edited empty and deleted holding it once. In
     * every case the row leaves the grid.
     */
    public void deleteDetail2(D2 entity) {
        if (entity != null) {
            try {
                if (addedDetailList2.contains(entity)) {
                    addedDetailList2.remove(entity);
                } else {
                    if (editedDetailList2.contains(entity)) {
                        editedDetailList2.remove(entity);
                    }

                    if (!deletedDetailList2.contains(entity)) {
                        deletedDetailList2.add(entity);
                    }
                }

                if (detailList2.contains(entity)) {
                    getDetailList2().remove(entity);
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
        getAddedDetailList2().clear();
        getEditedDetailList2().clear();
        getDeletedDetailList2().clear();
        setNewDetail2(null);
        setCurrentDetail2(null);
        return super.doAfterPersist();
    }

    @Override
    protected boolean doAfterUpdate() throws Exception {
        getAddedDetailList2().clear();
        getEditedDetailList2().clear();
        getDeletedDetailList2().clear();
        setNewDetail2(null);
        setCurrentDetail2(null);
        return super.doAfterUpdate();
    }

    @Override
    protected boolean doBeforeUpdate() throws Exception {
        if (currentEntity != null) {
            if (addedDetailList2 != null && !addedDetailList2.isEmpty()) {
                for (D2 detail : addedDetailList2) {
                    detail.setPid(currentEntity.getFormid());
                }
            }

            if (editedDetailList2 != null && !editedDetailList2.isEmpty()) {
                for (D2 detail : editedDetailList2) {
                    detail.setPid(currentEntity.getFormid());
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
            T e = (T) superEJB.findById(entity.getId());
            if (e != null && "N".equals(e.getStatus())) {
                if (detailList != null && !detailList.isEmpty()) {
                    detailList.clear();
                }

                if (detailList2 != null && !detailList2.isEmpty()) {
                    detailList2.clear();
                }

                detailList = detailEJB.findByPId(entity.getFormid());
                detailList2 = detailEJB2.findByPId(entity.getFormid());
                return true;
            } else if (e != null && "Y".equals(e.getStatus())) {
                showWarnMsg("Warn", "数据已被修改");
                return false;
            } else {
                showWarnMsg("Warn", "数据已被修改");
                return false;
            }
        } catch (Exception e) {
            throw new Exception(e.getMessage());
        }
    }

    /**
     * The current row is new only when it is newDetail2; it joins the grid and the pending
     * additions only if neither list holds it yet. Any other current row is recorded as an edit,
     * unless it is still a pending addition.
     */
    public void doConfirmDetail2() {
        if (newDetail2 != null && newDetail2.equals(currentDetail2)) {
            if (!addedDetailList2.contains(newDetail2) && !detailList2.contains(newDetail2)) {
                addedDetailList2.add(newDetail2);
                detailList2.add(newDetail2);
                setNewDetail2(null);
                setCurrentDetail2(null);
            }

        } else {
            if (currentDetail2 != null && !addedDetailList2.contains(currentDetail2)) {
                editedDetailList2.add(currentDetail2);
                setCurrentDetail2(null);
            }
        }
    }

    public void editDetail2(D2 entity) {
        if (entity != null) {
            setCurrentDetail2(entity);
        }
    }

    /**
     * A null entity leaves the earlier selection in place, so path is returned whenever some row
     * is current afterwards, and an empty string only when none is.
     */
    public String editDetail2(D2 entity, String path) {
        editDetail2(entity);

        if (getCurrentDetail2() != null) {
            return path;
        } else {
            return "";
        }
    }

    public void handleDetail2RowSelect(SelectEvent event) {
        setCurrentDetail2((D2) event.getObject());
    }

    public void handleDetail2RowUnselect(UnselectEvent event) {
        setCurrentDetail2(null);
    }

    public void handleDialogReturnWhenDetail2Edit(SelectEvent event) {
    }

    public void handleDialogReturnWhenDetail2New(SelectEvent event) {
    }

    @Override
    public void init() {
        detailAdded.put(detailEJB2, addedDetailList2);
        detailEdited.put(detailEJB2, editedDetailList2);
        detailDeleted.put(detailEJB2, deletedDetailList2);
        super.init();
    }

    @Override
    public void delete(T entity) {
        if (entity != null) {
            try {
                if (doBeforeDelete(entity)) {
                    detailDeleted.remove(detailEJB, deletedDetailList);
                    detailDeleted.remove(detailEJB2, deletedDetailList2);
                    detailDeleted.put(detailEJB2, detailList2);
                    detailDeleted.put(detailEJB, detailList);
                    superEJB.delete(entity, detailDeleted);
                    detailDeleted.remove(detailEJB, detailList);
                    detailDeleted.remove(detailEJB2, detailList2);
                    detailDeleted.put(detailEJB2, deletedDetailList2);
                    detailDeleted.put(detailEJB, deletedDetailList);
                    doAfterDelete();
                    showInfoMsg("Info", "删除成功");
                } else {
                    showWarnMsg("Warn", "删除检核失败");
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

        if (detailList2 != null) {
            detailList2.clear();
        }

        if (currentEntity != null && currentEntity.getFormid() != null) {
            setDetailList2(detailEJB2.findByPId(currentEntity.getFormid()));
        }

        if (detailList2 == null) {
            detailList2 = new ArrayList<>();
        }
    }

    public SuperEJB getDetailEJB2() {
        return detailEJB2;
    }

    public void setDetailEJB2(SuperEJB detailEJB2) {
        this.detailEJB2 = detailEJB2;
    }

    public D2 getNewDetail2() {
        return newDetail2;
    }

    public void setNewDetail2(D2 newDetail2) {
        this.newDetail2 = newDetail2;
    }

    public D2 getCurrentDetail2() {
        return currentDetail2;
    }

    public void setCurrentDetail2(D2 currentDetail2) {
        this.currentDetail2 = currentDetail2;
    }

    public List<D2> getDetailList2() {
        return detailList2;
    }

    public void setDetailList2(List<D2> detailList2) {
        this.detailList2 = detailList2;
    }

    public List<D2> getAddedDetailList2() {
        return addedDetailList2;
    }

    public void setAddedDetailList2(List<D2> addedDetailList2) {
        this.addedDetailList2 = addedDetailList2;
    }

    public List<D2> getEditedDetailList2() {
        return editedDetailList2;
    }

    public void setEditedDetailList2(List<D2> editedDetailList2) {
        this.editedDetailList2 = editedDetailList2;
    }

    public List<D2> getDeletedDetailList2() {
        return deletedDetailList2;
    }

    public void setDeletedDetailList2(List<D2> deletedDetailList2) {
        this.deletedDetailList2 = deletedDetailList2;
    }


}
