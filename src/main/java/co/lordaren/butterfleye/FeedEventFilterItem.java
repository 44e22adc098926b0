/*
 * Holds one event filter entry: an event type number, its description text and an enabled flag.
 */
package co.lordaren.butterfleye;

public class FeedEventFilterItem {

    int eventType = 0;
    String eventDescription = "";
    boolean isEnabled = true;

    FeedEventFilterItem(int ev, String des, boolean iE){
        eventType = ev;
        eventDescription = des;
        isEnabled = iE;
    }

}
