package operate

/**
 * What a file service operation hands back to the requester; OperationResult is the one kind the
 * reply task sends on.
 */
abstract class BaseResult
