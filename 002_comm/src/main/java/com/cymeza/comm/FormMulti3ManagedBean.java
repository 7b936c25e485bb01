/*
 * Adds a third detail grid of type D3 on top of the two-grid form bean, and follows the same
 * lifecycle as the lower levels. Each override handles its D3 lists and then calls super, so every
 * level runs in one chain. construct allocates the added, edited and deleted D3 lists, and init
 * maps them under detailEJB3 in the shared change maps. Row actions only reshuffle these in-memory
 * lists until a save runs. Parent deletion reloads all three detail grids and hands their full
 * contents to superEJB.delete. Messages here are posted straight to the FacesContext as global
 * messages, with no client id.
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

public abstract class FormMulti3ManagedBean<T extends FormEntity, D1 extends FormDetailEntity, D2 extends FormDetailEntity, D3 extends FormDetailEntity>
        extends FormMulti2ManagedBean<T, D1, D2> {

    /**
     * Instantiated by createDetail3, so it must be a concrete class with an accessible no-argument
     * constructor.
     */
    protected Class<D3> detailClass3;
    /**
     * Source of D3 rows for a given parent formid and the key for the third grid in the change
     * maps.
     */
    protected SuperEJB detailEJB3;
    /**
     * Unconfirmed D3 draft; it becomes part of detailList3 only through doConfirmDetail3.
     */
    protected D3 newDetail3;
    protected D3 currentDetail3;
    protected List<D3> detailList3;
    /**
     * Changes to the third grid that wait for the next save; deleteDetail3 keeps a row from being
     * both a pending addition and a pending deletion.
     */
    protected List<D3> addedDetailList3;
    protected List<D3> editedDetailList3;
    protected List<D3> deletedDetailList3;

    public FormMulti3ManagedBean() {
    }

    /**
     * Records all four class tokens; EJBs come through setters, and the pending lists come from
     * construct.
     */
    public FormMulti3ManagedBean(java.lang.Class<T> entityClass, java.lang.Class<D1> detailClass, java.lang.Class<D2> detailClass2, java.lang.Class<D3> detailClass3) {
        this.entityClass = entityClass;
        this.detailClass = detailClass;
        this.detailClass2 = detailClass2;
        this.detailClass3 = detailClass3;
    }

    @Override
    public void construct() {
        setAddedDetailList3(new ArrayList<D3>());
        setEditedDetailList3(new ArrayList<D3>());
        setDeletedDetailList3(new ArrayList<D3>());
        super.construct();
    }

    @Override
    public void destory() {
        if (getAddedDetailList3() != null) {
            getAddedDetailList3().clear();
        }

        if (getEditedDetailList3() != null) {
            getEditedDetailList3().clear();
        }

        if (getDeletedDetailList3() != null) {
            getDeletedDetailList3().clear();
        }

        setAddedDetailList3(null);
        setEditedDetailList3(null);
        setDeletedDetailList3(null);
        super.destory();
    }

    @Override
    public void create() {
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

    /**
     * A draft that is already pending is kept, so a second call hands back the same row. On
     * reflection failure a fatal message is shown and the current row ends up null.
     */
    public void createDetail3() {
        if (getNewDetail3() == null) {
            try {
                newDetail3 = detailClass3.newInstance();
                // Sequence number comes from getMaxSeq over the rows already in the third grid.
                newDetail3.setSeq(getMaxSeq(detailList3));
            } catch (InstantiationException | IllegalAccessException ex) {
                Logger.getLogger(SuperSingleManagedBean.class.getName()).log(Level.SEVERE, null, ex);
                FacesContext.getCurrentInstance().addMessage(null, new FacesMessage(FacesMessage.SEVERITY_FATAL, "Fatal", ex.getMessage()));
            }
        }

        setCurrentDetail3(newDetail3);
    }

    /**
     * Any runtime exception from createDetail3 turns into the outcome "error"; reflection failures
     * never reach here because createDetail3 catches them itself.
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
     * With no row selected only a warning is posted; otherwise the selected row is deleted and the
     * selection is cleared.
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

    /**
     * An unsaved row (still in addedDetailList3) is simply forgotten. A stored row is withdrawn
     * from the edits and queued for deletion, at most once even if it is deleted twice. Example:
     * deleting a freshly confirmed row leaves deleted empty, while deleting a loaded row adds it
     * there; both vanish from detailList3.
     */
    public void deleteDetail3(D3 entity) {
        if (entity != null) {
            try {
                if (addedDetailList3.contains(entity)) {
                    addedDetailList3.remove(entity);
                } else {
                    if (editedDetailList3.contains(entity)) {
                        editedDetailList3.remove(entity);
                    }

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

    @Override
    protected boolean doAfterPersist() throws Exception {
        getAddedDetailList3().clear();
        getEditedDetailList3().clear();
        getDeletedDetailList3().clear();
        setNewDetail3(null);
        setCurrentDetail3(null);
        return super.doAfterPersist();
    }

    @Override
    protected boolean doAfterUpdate() throws Exception {
        getAddedDetailList3().clear();
        getEditedDetailList3().clear();
        getDeletedDetailList3().clear();
        setNewDetail3(null);
        setCurrentDetail3(null);
        return super.doAfterUpdate();
    }

    @Override
    protected boolean doBeforeUpdate() throws Exception {
        if (currentEntity != null) {
            if (addedDetailList3 != null && !addedDetailList3.isEmpty()) {
                for (D3 detail : addedDetailList3) {
                    detail.setPid(currentEntity.getFormid());
                }
            }

            if (editedDetailList3 != null && !editedDetailList3.isEmpty()) {
                for (D3 detail : editedDetailList3) {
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
                
                if (detailList3 != null && !detailList3.isEmpty()) {
                    detailList3.clear();
                }

                detailList = detailEJB.findByPId(entity.getFormid());
                detailList2 = detailEJB2.findByPId(entity.getFormid());
                detailList3 = detailEJB3.findByPId(entity.getFormid());
                return true;
            } else if (e != null && "Y".equals(e.getStatus())) {
                FacesContext.getCurrentInstance().addMessage(null, new FacesMessage(FacesMessage.SEVERITY_WARN, "Warn", "数据已被修改"));
                return false;
            } else {
                FacesContext.getCurrentInstance().addMessage(null, new FacesMessage(FacesMessage.SEVERITY_WARN, "Warn", "数据已被修改"));
                return false;
            }
        } catch (Exception e) {
            throw new Exception(e.getMessage());
        }
    }

    public void doConfirmDetail3() {
        // Confirming the draft appends it to both the grid and the pending additions, but only if
        // neither already holds it, and then clears the draft and selection. Confirming any other
        // current row records it in editedDetailList3, except when it is still a pending addition.
        if (newDetail3 != null && newDetail3.equals(currentDetail3)) {
            if (!addedDetailList3.contains(newDetail3) && !detailList3.contains(newDetail3)) {
                addedDetailList3.add(newDetail3);
                detailList3.add(newDetail3);
                setNewDetail3(null);
                setCurrentDetail3(null);
            }

        } else {
            if (currentDetail3 != null && !addedDetailList3.contains(currentDetail3)) {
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
     * Because a null entity does not clear the earlier selection, the result depends on whether
     * any row is current afterwards: path if one is, an empty string otherwise.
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
     * Selecting a row in the third grid makes it the current D3 row.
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
                    detailDeleted.remove(detailEJB, deletedDetailList);
                    detailDeleted.remove(detailEJB2, deletedDetailList2);
                    detailDeleted.remove(detailEJB3, deletedDetailList3);
                    detailDeleted.put(detailEJB3, detailList3);
                    detailDeleted.put(detailEJB2, detailList2);
                    detailDeleted.put(detailEJB, detailList);
                    superEJB.delete(entity, detailDeleted);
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
        super.setCurrentEntity(currentEntity);

        if (detailList3 != null) {
            detailList3.clear();
        }

        if (currentEntity != null && currentEntity.getFormid() != null) {
            setDetailList3(detailEJB3.findByPId(currentEntity.getFormid()));
        }

        if (detailList3 == null && detailList3 == null) {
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

    public List<D3> getDetailList3() {
        return detailList3;
    }

    public void setDetailList3(List<D3> detailList3) {
        this.detailList3 = detailList3;
    }

    public List<D3> getAddedDetailList3() {
        return addedDetailList3;
    }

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
