package edu.lorvero.textproc

object tilde {

  def expand(uri: Boolean)(str: String): String = {
    val home = System.getProperty("user.home")
    // Only the first "file:~/" is replaced; a '\' or '$' in home is taken literally.
    if (uri) str.replaceFirst("file:~/", java.util.regex.Matcher.quoteReplacement(s"file:$home/"))
    else {
      // "~" alone or "~user" is returned unchanged.
      if (!(str startsWith "~/")) str
      else home + "/" + str.drop(2)
    }
  }

  def expand(str: String): String = expand(false)(str)

}
