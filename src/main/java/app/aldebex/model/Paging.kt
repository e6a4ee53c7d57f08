package app.aldebex.model

// 列表分页查询的公共常量。
object Paging {
    /** 单页默认条数。 */
    const val DEFAULT_LIMIT = 50

    /** 单页条数上限。 */
    const val MAX_LIMIT = 200
}
