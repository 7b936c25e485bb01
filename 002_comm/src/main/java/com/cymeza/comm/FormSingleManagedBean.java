/*
 * Form-master version of SuperSingleManagedBean that narrows T to FormEntity and can record the
 * entity class.
 */
package com.cymeza.comm;

public abstract class FormSingleManagedBean<T extends FormEntity> extends SuperSingleManagedBean<T>{
    
    public FormSingleManagedBean(){}
    
    public FormSingleManagedBean(Class<T> entityClass){
        this.entityClass = entityClass;
    }
    
}
