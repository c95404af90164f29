package unnamed;

// A value, or a FailureResult holding the error.
public final class TaskResult {
    public final Object value;

    public TaskResult(Object value) {
        this.value = value;
    }

    public boolean isFailure() {
        return value instanceof FailureResult;
    }

    public Throwable exceptionOrNull() {
        return value instanceof FailureResult ? ((FailureResult) value).exception : null;
    }
}
