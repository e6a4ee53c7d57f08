/*
 * Stand-in for the Aldebex server (not the real one, which can't be had here): starts
 * StandInServer on 127.0.0.1 at the port given (8080 by default) and lets a person play the
 * senior's phone from the console. Type `help` for the commands.
 */
package app.aldebex.stub

import app.aldebex.model.FamilySignIn
import app.aldebex.model.Scope
import java.io.File
import kotlin.system.exitProcess

private const val HELP = """senior <name> [lat lon]        a senior's phone, with a link code to claim
seniors                        the seniors, their codes and links
approve <linkId> [scope ...]   approve a link with the grants asked (plus scopes such as voice.ptt)
reject <linkId>
answer <commandId> [photo]     answer a command (a photo request takes a picture file)
decline <commandId>
sos <seniorId>                 press SOS
decide <proposalId> apply|reject
say <seniorId> <text>          a message from the senior
online <seniorId> on|off
pick <talkId>                  pick up a call
signin otp|password            how members sign in
expire                         every access token lapses
quit"""

fun main(args: Array<String>) {
    val server = StandInServer(args.firstOrNull()?.toInt() ?: 8080).start()
    val world = server.world
    println("Aldebex stand-in server on ${server.url} — set it as the app's server URL. Type help.")
    while (true) {
        val words = readlnOrNull()?.trim()?.split(Regex("\\s+"))?.filter { it.isNotEmpty() } ?: break
        if (words.isEmpty()) continue
        val arg = { i: Int -> words.getOrElse(i) { "" } }
        try {
            when (words[0]) {
                "senior" -> if (words.size >= 4) world.addSenior(arg(1), arg(2).toDouble(), arg(3).toDouble()) else world.addSenior(arg(1))
                "seniors" -> synchronized(world) {
                    world.seniors.forEach { s ->
                        println("${s.id} ${s.displayName} code ${s.code} ${if (s.online) "online" else "offline"}")
                        s.links.forEach { println("  ${it.id} ${it.memberName} ${it.relationLabel} ${it.status}") }
                    }
                }
                "approve" -> println(world.approve(arg(1), words.drop(2).map { Scope.fromId(it) ?: error("no scope $it") }).status)
                "reject" -> world.reject(arg(1))
                "answer" -> println(world.answer(arg(1), words.getOrNull(2)?.let { File(it).readBytes() }).state)
                "decline" -> println(world.answer(arg(1), decline = true).state)
                "sos" -> println("SOS ${world.raiseSos(arg(1)).id}")
                "decide" -> println(world.decide(arg(1), arg(2) == "apply").status)
                "say" -> world.say(arg(1), words.drop(2).joinToString(" "))
                "online" -> world.setOnline(arg(1), arg(2) == "on")
                "pick" -> world.pick(arg(1))
                "signin" -> world.signIn = FamilySignIn.valueOf(arg(1).uppercase())
                "expire" -> world.expireTokens()
                "quit" -> break
                else -> println(HELP)
            }
        } catch (e: Exception) {
            println("? ${e.message}")
        }
    }
    server.stop()
    // Ends the program here: run by exec:java, it would wait on for the console's input to close.
    exitProcess(0)
}
