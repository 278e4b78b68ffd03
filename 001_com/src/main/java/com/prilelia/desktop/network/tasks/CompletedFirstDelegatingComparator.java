package com.prilelia.desktop.network.tasks;

import java.util.Comparator;

import com.prilelia.desktop.model.TaskItem;

/**
 * Place les tâches non terminées avant les tâches terminées, puis délègue.
 */
final class CompletedFirstDelegatingComparator implements Comparator {

	/**
	 * Comparateur décoré.
	 */
	private Comparator delegate;

    /**
     * @param comparator comparateur de base
     */
    CompletedFirstDelegatingComparator(Comparator comparator) {
		delegate=comparator;
	}

	
	@Override
	public int compare(Object object1, Object object2) {
		final TaskItem ti1 = (TaskItem)object1;
		final TaskItem ti2 = (TaskItem)object2;
		
		boolean completed1 = ti1.isCompleted();
		// Equal completion states go to the delegate. Otherwise an unfinished task always sorts
		// first, whatever the delegate would return.
		if(completed1==ti2.isCompleted()){
			return delegate.compare(ti1, ti2);
		} else if(completed1){
			return 1;
		} else {
			return -1;
		}
	}

}
