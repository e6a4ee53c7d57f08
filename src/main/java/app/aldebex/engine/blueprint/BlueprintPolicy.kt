package app.aldebex.engine.blueprint

import app.aldebex.model.Blueprint
import app.aldebex.model.BlueprintReason
import app.aldebex.model.OrgPolicy

/** Adds [reason] to the blueprint's explanation trail, replacing any with the same key. */
fun Blueprint.withReason(reason: BlueprintReason): Blueprint =
    copy(why = why.filterNot { it.key == reason.key } + reason)

/** Applies the safety [floor][BlueprintEngine.enforceSafetyFloor] to this blueprint. */
fun Blueprint.enforceSafetyFloor(): Blueprint = BlueprintEngine.enforceSafetyFloor(this)

/** Applies an org [policy], if any, to this blueprint. */
fun Blueprint.applyPolicy(policy: OrgPolicy?): Blueprint = BlueprintEngine.applyPolicy(this, policy)
