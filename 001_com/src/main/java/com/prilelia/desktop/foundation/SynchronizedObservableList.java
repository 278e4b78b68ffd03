/*
 * Wraps a list in WrappedObservableList and makes each overridden mutator synchronized on this
 * list instance, so writes through these methods run one at a time. Reads and methods not
 * overridden here take no lock. A thread iterating while another writes is therefore not covered
 * unless it synchronizes on the list itself.
 */
package com.prilelia.desktop.foundation;

import java.util.Collection;
import java.util.List;

/**
 * Synchronizes writes.
 */
public class SynchronizedObservableList<T> extends WrappedObservableList<T> {

    public SynchronizedObservableList(List<T> parent) {
        super(parent);
    }

    @Override
    public synchronized void remove(int start, int end) {
        super.remove(start, end);
    }

    @Override
    public synchronized boolean removeAll(Collection<?> c) {
        return super.removeAll(c);
    }

    @Override
    public synchronized boolean retainAll(Collection<?> c) {
        return super.retainAll(c);
    }

    @Override
    public synchronized boolean setAll(Collection<? extends T> c) {
        return super.setAll(c);
    }

    @Override
    public synchronized boolean addAll(Collection<? extends T> c) {
        return super.addAll(c);
    }

    @Override
    public synchronized boolean addAll(int index, Collection<? extends T> c) {
        return super.addAll(index, c);
    }

    @Override
    protected synchronized void removeRange(int start, int end) {
        super.removeRange(start, end);
    }

    @Override
    public synchronized void add(int index, T address) {
        super.add(index, address);
    }

    @Override
    public synchronized T set(int index, T address) {
        return super.set(index, address);
    }

    @Override
    public synchronized boolean remove(Object address) {
        return super.remove(address);
    }

    @Override
    public synchronized T remove(int n) {
        return super.remove(n);
    }

    @Override
    public synchronized boolean add(T address) {
        return super.add(address);
    }
}
