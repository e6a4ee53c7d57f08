/*
 * Categories carried by each Scope; only Scope.LOCATION uses LOCATION.
 */
package app.aldebex.model

enum class ScopeKind { LOCATION, EDIT, TOGGLE }
