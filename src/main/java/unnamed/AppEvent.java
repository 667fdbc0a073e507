/*
 * Mutable event record holding a source object, integer type and code, an optional payload
 * (AppUtils.getTask reads it when it is a Task) and an optional callback Task.
 */
package unnamed;

public final class AppEvent {
  public Object source;
  public int type;
  public int code;
  public Object payload;
  public Task task;

  public AppEvent(Object source, int type, int code) {
    this(source, type, code, null);
  }

    public AppEvent(Object source, int type, int code, Object payload) {
    this(source, type, code, payload, null);
  }

  /**
   * The shorter constructors pass null for payload and callback.
   */
  public AppEvent(Object source, int type, int code, Object payload,
      Task task) {
    this.source = source;
    this.type = type;
    this.code = code;
    this.payload = payload;
    this.task = task;
  }
}
