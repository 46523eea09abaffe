/*
 * Receives a progress snapshot each time an operation calls doCallback.
 */
package it.medieval.library.file_operation;

public interface IOperationProgress
{
    void onProgress(final OperationState status);
}
