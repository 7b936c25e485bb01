/*
 * Base JSF managed bean that adds a third kind of detail row to a master-and-two-details editing
 * bean, keeping D3 rows of the current master plus three pending lists of added, edited and
 * deleted D3 rows. Row actions move D3 entities between these lists: createDetail3 or editDetail3
 * sets currentDetail3, doConfirmDetail3 records it as added or edited, and deleteDetail3 records
 * removals. init registers the pending lists in the inherited maps keyed by detailEJB3, so it must
 * run after construct has created them. After a persist or update the pending lists and selection
 * are cleared.
 */
package com.cymeza.comm;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.faces.application.FacesMessage;
import javax.faces.context.FacesContext;

import org.primefaces.event.SelectEvent;
import org.primefaces.event.UnselectEvent;

/**
 * D1, D2 and D3 are the three detail entity types, and T is the master whose id becomes each
 * detail's pid.
 */
public abstract class SuperMulti3ManagedBean<T extends SuperEntity, D1 extends SuperDetailEntity, D2 extends SuperDetailEntity, D3 extends SuperDetailEntity>
        extends SuperMulti2ManagedBean<T, D1, D2> {

    /**
     * Used by createDetail3 to create fresh D3 instances by reflection.
     */
    protected Class<D3> detailClass3;
    protected SuperEJB detailEJB3;
    /**
     * A D3 created by createDetail3 but not yet confirmed; it is reused until doConfirmDetail3 or
     * a save clears it.
     */
    protected D3 newDetail3;
    protected D3 currentDetail3;
    /**
     * The D3 rows shown for the current master, loaded through detailEJB3 by parent id.
     */
    protected List<D3> detailList3;
    /**
     * Pending changes since the last save; doBeforeUpdate stamps the added and edited rows with
     * the master id.
     */
    protected List<D3> addedDetailList3;
    protected List<D3> editedDetailList3;
    protected List<D3> deletedDetailList3;

    public SuperMulti3ManagedBean() {
    }

    /**
     * Class objects are kept so detail instances can be created with newInstance.
     */
    public SuperMulti3ManagedBean(Class<T> entityClass, Class<D1> detailClass, Class<D2> detailClass2, Class<D3> detailClass3) {
        this.entityClass = entityClass;
        this.detailClass = detailClass;
        this.detailClass2 = detailClass2;
        this.detailClass3 = detailClass3;
    }

    @Override
    public void construct() {
        // The lists are created before super.construct so they exist before init registers them in
        // the maps.
        this.setAddedDetailList3(new ArrayList<>());
        this.setEditedDetailList3(new ArrayList<>());
        this.setDeletedDetailList3(new ArrayList<>());

        super.construct();
    }

    @Override
    public void destory() {
        // Clearing first also empties the same list objects still held in the detail maps, and
        // nulling only drops this bean's references.
        if (this.getAddedDetailList3() != null) {
            this.getAddedDetailList3().clear();
        }
        if (this.getEditedDetailList3() != null) {
            this.getEditedDetailList3().clear();
        }
        if (this.getDeletedDetailList3() != null) {
            this.getDeletedDetailList3().clear();
        }
        this.setAddedDetailList3(null);
        this.setEditedDetailList3(null);
        this.setDeletedDetailList3(null);

        super.destory();
    }

    @Override
    public void create() {
        // Once the parent has reset for a new master, no D3 rows or pending D3 changes from the
        // previous master remain.
        super.create();
        if (detailList3 != null && !detailList3.isEmpty()) {
            detailList3.clear();
        }
        if (addedDetailList3 != null && !addedDetailList3.isEmpty()) {
            addedDetailList3.clear();
        }
        if (editedDetailList3 != null && !editedDetailList3.isEmpty()) {
            editedDetailList3.clear();
        }
        if (deletedDetailList3 != null && !deletedDetailList3.isEmpty()) {
            deletedDetailList3.clear();
        }
    }

    public void createDetail3() {
        //create a new detail entity if there isn't a new detail entity.
        if (getNewDetail3() == null) {
            try {
                // On a reflection failure the error is logged and shown, newDetail3 stays null,
                // and currentDetail3 is then set to null.
                newDetail3 = detailClass3.newInstance();
                newDetail3.setSeq(getMaxSeq(detailList3));
            } catch (InstantiationException | IllegalAccessException ex) {
                Logger.getLogger(SuperSingleManagedBean.class.getName()).log(Level.SEVERE, null, ex);
                FacesContext.getCurrentInstance().addMessage(null, new FacesMessage(FacesMessage.SEVERITY_FATAL, "Fatal", ex.getMessage()));
            }
        }
        setCurrentDetail3(newDetail3);
    }

    /**
     * Navigation variant: returns the given outcome, or "error" if creating the detail throws.
     */
    public String createDetail3(String path) {
        try {
            createDetail3();
            return path;
        } catch (Exception e) {
            return "error";
        }
    }

    /**
     * Deletes the selected row and clears the selection; with nothing selected only a warning is
     * shown.
     */
    public void deleteDetail3() {
        if (currentDetail3 != null) {
            try {
                deleteDetail3(currentDetail3);
                setCurrentDetail3(null);
            } catch (Exception e) {
                FacesContext.getCurrentInstance().addMessage(null, new FacesMessage(FacesMessage.SEVERITY_FATAL, "Fatal", e.getMessage()));
            }
        } else {
            FacesContext.getCurrentInstance().addMessage(null, new FacesMessage(FacesMessage.SEVERITY_WARN, "Warn", "没有可删除数据！"));
        }
    }

    public void deleteDetail3(D3 entity) {
        if (entity != null) {
            try {
                //deal with add
                if (addedDetailList3.contains(entity)) {
                    addedDetailList3.remove(entity);
                } else {
                    //deal with edit
                    if (editedDetailList3.contains(entity)) {
                        editedDetailList3.remove(entity);
                    }
                    //deal with delete
                    if (!deletedDetailList3.contains(entity)) {
                        deletedDetailList3.add(entity);
                    }
                }
                if (detailList3.contains(entity)) {
                    getDetailList3().remove(entity);
                }
                FacesContext.getCurrentInstance().addMessage(null, new FacesMessage(FacesMessage.SEVERITY_INFO, "Info", "删除成功！"));
            } catch (Exception e) {
                FacesContext.getCurrentInstance().addMessage(null, new FacesMessage(FacesMessage.SEVERITY_FATAL, "Fatal", e.getMessage()));
            }
        } else {
            FacesContext.getCurrentInstance().addMessage(null, new FacesMessage(FacesMessage.SEVERITY_WARN, "Warn", "没有可删除数据！"));
        }
    }

    //<editor-fold defaultstate="collapsed" desc=" doAfterPersist() ">
    @Override
    protected boolean doAfterPersist() throws Exception {
        // The saved state is now current, so pending D3 changes and the D3 selection are discarded
        // before the parent's cleanup.
        this.getAddedDetailList3().clear();
        this.getEditedDetailList3().clear();
        this.getDeletedDetailList3().clear();
        this.setNewDetail3(null);
        this.setCurrentDetail3(null);
        return super.doAfterPersist();
    }
    //</editor-fold>

    //<editor-fold defaultstate="collapsed" desc=" doAfterUpdate() ">
    @Override
    protected boolean doAfterUpdate() throws Exception {
        this.getAddedDetailList3().clear();
        this.getEditedDetailList3().clear();
        this.getDeletedDetailList3().clear();
        this.setNewDetail3(null);
        this.setCurrentDetail3(null);
        return super.doAfterUpdate();
    }
    //</editor-fold>

    //<editor-fold defaultstate="collapsed" desc=" doBeforeUpdate() ">
    @Override
    protected boolean doBeforeUpdate() throws Exception {
        // Without a current master nothing is stamped and false is returned, so the parent's
        // checks are skipped.
        if (currentEntity != null) {
            if (addedDetailList3 != null && !addedDetailList3.isEmpty()) {
                for (D3 detail : addedDetailList3) {
                    // New and edited rows get the master's id as pid before the update; deleted
                    // rows are left as they are.
                    detail.setPid(currentEntity.getId());
                }
            }
            if (editedDetailList3 != null && !editedDetailList3.isEmpty()) {
                for (D3 detail : editedDetailList3) {
                    detail.setPid(currentEntity.getId());
                }
            }
            return super.doBeforeUpdate();
        }
        return false;
    }
    //</editor-fold>

    //<editor-fold defaultstate="collapsed" desc=" doBeforeDelete() ">
    @Override
    protected boolean doBeforeDelete(T entity) throws Exception {
        try {
            // The master is reloaded from storage and may only be deleted while its status is "N";
            // a missing row or any other status gives a warning and false.
            T e = (T) superEJB.findById(entity.getId());
            if (e == null || !"N".equals(e.getStatus())) {
                FacesContext.getCurrentInstance().addMessage(null, new FacesMessage(FacesMessage.SEVERITY_WARN, "Warn", "数据已被修改"));
                return false;
            }
            if (detailList != null && !detailList.isEmpty()) {
                detailList.clear();
            }
            if (detailList2 != null && !detailList2.isEmpty()) {
                detailList2.clear();
            }
            if (detailList3 != null && !detailList3.isEmpty()) {
                detailList3.clear();
            }
            // All three detail lists are reloaded from storage so that the delete covers every
            // stored detail, not only what is loaded in memory.
            detailList = detailEJB.findByPId(entity.getId());
            detailList2 = detailEJB2.findByPId(entity.getId());
            detailList3 = detailEJB3.findByPId(entity.getId());
            return true;
        } catch (Exception e) {
            // Rethrows with the message only; delete shows that message as an error.
            throw new Exception(e.getMessage());
        }
    }
    //</editor-fold>

    public void doConfirmDetail3() {
        // Case one: the row being confirmed is the new one, so it is added to both lists once and
        // the new-row slot is cleared.
        if (newDetail3 != null && newDetail3.equals(currentDetail3)) {
            if (!addedDetailList3.contains(newDetail3) && !detailList3.contains(newDetail3)) {
                addedDetailList3.add(newDetail3);
                detailList3.add(newDetail3);
                setNewDetail3(null);
                setCurrentDetail3(null);
            }
        } else if (currentDetail3 != null) {
            // Case two: an existing row was edited; a row still pending as added needs no edit
            // entry, and the selection is then kept.
            if (!addedDetailList3.contains(currentDetail3)) {
                editedDetailList3.add(currentDetail3);
                setCurrentDetail3(null);
            }
        }
    }

    public void editDetail3(D3 entity) {
        if (entity != null) {
            setCurrentDetail3(entity);
        }
    }

    /**
     * Returns the given outcome when a row is selected, otherwise an empty string.
     */
    public String editDetail3(D3 entity, String path) {
        editDetail3(entity);
        if (getCurrentDetail3() != null) {
            return path;
        } else {
            return "";
        }
    }

    /**
     * The selected table row becomes the D3 row to edit or delete.
     */
    public void handleDetail3RowSelect(SelectEvent event) {
        setCurrentDetail3((D3) event.getObject());
    }

    public void handleDetail3RowUnselect(UnselectEvent event) {
        setCurrentDetail3(null);
    }

    public void handleDialogReturnWhenDetail3Edit(SelectEvent event) {

    }

    public void handleDialogReturnWhenDetail3New(SelectEvent event) {

    }

    @Override
    public void init() {
        // The maps receive the list objects themselves, so later changes to those lists are seen
        // through the maps without registering them again.
        detailAdded.put(detailEJB3, addedDetailList3);
        detailEdited.put(detailEJB3, editedDetailList3);
        detailDeleted.put(detailEJB3, deletedDetailList3);
        super.init();
    }

    @Override
    public void delete(T entity) {
        if (entity != null) {
            try {
                if (doBeforeDelete(entity)) {
                    // For the delete, each detail EJB's entry temporarily maps to the full detail
                    // list instead of its pending deletions, so superEJB.delete removes every
                    // detail with the master.
                    detailDeleted.remove(detailEJB, deletedDetailList);
                    detailDeleted.remove(detailEJB2, deletedDetailList2);
                    detailDeleted.remove(detailEJB3, deletedDetailList3);
                    detailDeleted.put(detailEJB3, detailList3);
                    detailDeleted.put(detailEJB2, detailList2);
                    detailDeleted.put(detailEJB, detailList);
                    superEJB.delete(entity, detailDeleted);
                    // The two-argument remove only drops an entry still mapped to that exact list,
                    // and the pending deletion lists are then put back.
                    detailDeleted.remove(detailEJB, detailList);
                    detailDeleted.remove(detailEJB2, detailList2);
                    detailDeleted.remove(detailEJB3, detailList3);
                    detailDeleted.put(detailEJB3, deletedDetailList3);
                    detailDeleted.put(detailEJB2, deletedDetailList2);
                    detailDeleted.put(detailEJB, deletedDetailList);
                    doAfterDelete();
                    FacesContext.getCurrentInstance().addMessage(null, new FacesMessage(FacesMessage.SEVERITY_INFO, "Info", "删除成功！"));
                } else {
                    FacesContext.getCurrentInstance().addMessage(null, new FacesMessage(FacesMessage.SEVERITY_WARN, "Warn", "删除检核失败！"));
                }
            } catch (Exception e) {
                FacesContext.getCurrentInstance().addMessage(null, new FacesMessage(FacesMessage.SEVERITY_ERROR, "Error", e.getMessage()));
            }
        } else {
            FacesContext.getCurrentInstance().addMessage(null, new FacesMessage(FacesMessage.SEVERITY_WARN, "Warn", "没有可删除数据！"));
        }
    }

    @Override
    public void setCurrentEntity(T currentEntity) {
        // Replaces the D3 rows with those stored for the new master; a master without an id, such
        // as an unsaved one, leaves the list empty.
        super.setCurrentEntity(currentEntity);
        if (detailList3 != null) {
            detailList3.clear();
        }
        if (currentEntity != null && currentEntity.getId() != null) {
            setDetailList3(detailEJB3.findByPId(currentEntity.getId()));
        }
        if (detailList3 == null && detailList3 == null) {
            // Ensures the view always has a list, even if the lookup returned null.
            detailList3 = new ArrayList<>();
        }
    }

    public SuperEJB getDetailEJB3() {
        return detailEJB3;
    }

    public void setDetailEJB3(SuperEJB detailEJB3) {
        this.detailEJB3 = detailEJB3;
    }

    public D3 getNewDetail3() {
        return newDetail3;
    }

    public void setNewDetail3(D3 newDetail3) {
        this.newDetail3 = newDetail3;
    }

    public D3 getCurrentDetail3() {
        return currentDetail3;
    }

    public void setCurrentDetail3(D3 currentDetail3) {
        this.currentDetail3 = currentDetail3;
    }

    /**
     * The view reads the D3 rows here; setCurrentEntity and doBeforeDelete replace this list.
     */
    public List<D3> getDetailList3() {
        return detailList3;
    }

    public void setDetailList3(List<D3> detailList3) {
        this.detailList3 = detailList3;
    }

    public List<D3> getAddedDetailList3() {
        return addedDetailList3;
    }

    /**
     * construct and destory use these setters to create and drop the pending D3 change lists.
     */
    public void setAddedDetailList3(List<D3> addedDetailList3) {
        this.addedDetailList3 = addedDetailList3;
    }

    public List<D3> getEditedDetailList3() {
        return editedDetailList3;
    }

    public void setEditedDetailList3(List<D3> editedDetailList3) {
        this.editedDetailList3 = editedDetailList3;
    }

    public List<D3> getDeletedDetailList3() {
        return deletedDetailList3;
    }

    public void setDeletedDetailList3(List<D3> deletedDetailList3) {
        this.deletedDetailList3 = deletedDetailList3;
    }

}
