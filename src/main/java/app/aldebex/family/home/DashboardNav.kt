package app.aldebex.family.home

/**
 * DashboardScreen が受け取る「画面遷移コールバック」群を 1 つにまとめた値。
 */
data class DashboardNav(
    val settings: () -> Unit,
    val addSenior: () -> Unit,
    val pending: (String, String) -> Unit,
    val sos: (String, String) -> Unit,
    val timeline: () -> Unit,
    val map: () -> Unit,
    val proposals: (String) -> Unit,
    val health: (String) -> Unit,
    val photo: (String) -> Unit,
    val voice: (String) -> Unit,
    val link: () -> Unit,
    val gift: () -> Unit,
    /** 対話シートを開く。既定では何もしない。 */
    val talk: (String, String, Boolean) -> Unit = { _, _, _ -> },
)
