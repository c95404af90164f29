package unnamed;

// A message the page posted: type 0 holds a String, type 1 a byte[] array buffer.
public final class IpcMessage {
    public final int type;
    public final Object data;

    public IpcMessage(int type, Object data) {
        this.type = type;
        this.data = data;
    }
}
