// Stand-in for Emoji2's font-request loader, used by TaskRunnable kind 3; a is its context.
package L

class b_2(val a: Any?)
