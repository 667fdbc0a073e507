/*
 * A callback that receives an AppEvent along with the EventBus that sent it.
 */
package unnamed;

public interface EventListener {
    void receiveEvent(EventBus sender, AppEvent event);
}
