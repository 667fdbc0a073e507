/*
 * Mutable event record holding a target object, integer kind and code, an optional payload
 * (AppUtils.getTask reads it when it is a Task) and an optional callback Task.
 */
package unnamed;

public final class AppEvent {
  public Object source;
  public int type;
  public int code;
  public Object payload;
  public Task task;

  public AppEvent(Object target, int kind, int code) {
    this(target, kind, code, null);
  }

    public AppEvent(Object target, int kind, int code, Object payload) {
    this(target, kind, code, payload, null);
  }

  /**
   * The shorter constructors pass null for payload and callback.
   */
  public AppEvent(Object target, int kind, int code, Object payload,
      Task callback) {
    this.source = target;
    this.type = kind;
    this.code = code;
    this.payload = payload;
    this.task = callback;
  }
}
