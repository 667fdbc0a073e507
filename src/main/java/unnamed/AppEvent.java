/*
 * Mutable event record holding a target object, integer kind and code, an optional payload
 * (AppUtils.getAction reads it when it is a Task) and an optional callback Task.
 */
package unnamed;

public final class AppEvent {
  public Object target;
  public int kind;
  public int code;
  public Object payload;
  public Task callback;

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
    this.target = target;
    this.kind = kind;
    this.code = code;
    this.payload = payload;
    this.callback = callback;
  }
}
