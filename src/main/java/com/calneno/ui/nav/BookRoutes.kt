/*
 * Route strings for the book screens: each pattern with a {bookId}, {excerptId} or {reviewId}
 * placeholder has a builder that fills it with a Long, so the pattern and its builder must change
 * together.
 */
package com.calneno.ui.nav

object BookRoutes {
    // 书架
    const val SHELF = "book/shelf"
    const val CREATE = "book/create"
    const val DETAIL = "book/{bookId}"
    const val EDIT = "book/{bookId}/edit"
    fun detail(bookId: Long) = "book/$bookId"
    fun edit(bookId: Long) = "book/$bookId/edit"

    const val EXCERPT_CREATE = "book/{bookId}/excerpt/create"
    /**
     * Editing an excerpt or a review needs only its own id, so these routes sit outside book/.
     */
    const val EXCERPT_EDIT = "excerpt/{excerptId}"
    fun excerptCreate(bookId: Long) = "book/$bookId/excerpt/create"
    fun excerptEdit(excerptId: Long) = "excerpt/$excerptId"

    const val REVIEW_CREATE = "book/{bookId}/review/create"
    const val REVIEW_EDIT = "review/{reviewId}"
    fun reviewCreate(bookId: Long) = "book/$bookId/review/create"
    fun reviewEdit(reviewId: Long) = "review/$reviewId"

    // 书摘回顾
    const val EXCERPT_REVIEW = "book/excerpt-review"
    fun excerptReview() = "book/excerpt-review"

    // 每章一测
    const val CHAPTER_TEST = "book/{bookId}/chapter-test"
    fun chapterTest(bookId: Long) = "book/$bookId/chapter-test"
}
