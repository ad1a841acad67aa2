/*
 * Abstract JPA mapped superclass that joins PersistenceImpl with Serializable and declares no
 * state of its own.
 */
package com.sun.vda.service.persistence;

import java.io.Serializable;

import javax.persistence.MappedSuperclass;

@MappedSuperclass
public abstract class PersistentResource extends PersistenceImpl implements Serializable {

    public PersistentResource() {
    }
    
}
