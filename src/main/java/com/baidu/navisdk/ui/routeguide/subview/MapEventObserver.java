/*
 * Forwards map controller events to a PickPointView: event 263 of type 1 calls confirmPick, and
 * event 514 of type 2 passes the MotionEvent in obj to handleSingleClick; every other event is
 * ignored.
 */
package com.baidu.navisdk.ui.routeguide.subview;

import android.view.MotionEvent;

import com.baidu.navisdk.comapi.base.BNSubject;
import com.baidu.navisdk.comapi.mapcontrol.BNMapObserver;

class MapEventObserver implements BNMapObserver {
	final PickPointView pickView;
	MapEventObserver(PickPointView pickpointview){
	    pickView = pickpointview;
	}

	@Override
	public void update(BNSubject bnsubject, int type, int event, Object obj) {
		
		if(1 == type){
			switch (event) {
			case 263:
				pickView.confirmPick();
				break;
			default:
				break;
			}
		}
		if(2 == type){
			switch (event) {
	        	case 514:
	        		pickView.handleSingleClick((MotionEvent) obj);
	        		break;
	    		default:
	    			break;
	    	}
		}
			
	}		
}
