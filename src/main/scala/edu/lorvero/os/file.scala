package edu.lorvero.os

import collection.JavaConversions._

import scala.sys.process._

import java.nio.file._
import java.nio.file.attribute._

import scala.util.{ Success, Failure, Try }

class file(path: Path) {
  private val jfile = path.toFile
  override def toString() = path.toString

  def canonicalString(): String = path.toFile.getCanonicalFile.toString 
  def canonicalPath(): Path = path.toFile.getCanonicalFile.toPath 

  def relativeTo(dir: Path): Path = {
    // The relativize function requires that both paths both be a directory
    //  or both be a file.  Sometimes we only care about the relative path 
    //  of the parent directory.  This accomodates such situations.  Both
    //  are made absolute, as relativize also needs them of one type.
    val pdir = if (Files.isDirectory(path)) path else path.toAbsolutePath.getParent
    pdir.toAbsolutePath.relativize(dir.toAbsolutePath)
  }

  def modificationTime(): Long = {
    // -1 marks a missing file; lastModified alone would give 0, which is also a valid time.
    if (Files.exists(path)) jfile.lastModified else -1
  }  

  /**
   * Yields 0 for a missing file, so it cannot tell a missing file from an empty one.
   */
  def size(): Long = jfile.length

  def kind(): String = {

    if (!Files.exists(path)) return "file not found"

    val con_path = canonicalPath

    var output: List[String] = List()
    var errors: List[String] = List()

    val io = new ProcessIO(
      in  => in.close(),
      out => { 
        output = scala.io.Source.fromInputStream(out).getLines.toList
        out.close()
      },
      err => { 
        errors = scala.io.Source.fromInputStream(err).getLines.toList
        err.close()
      }
    )

    val proc = Process(Seq("file", con_path.toString)).run(io)
    val status = proc.exitValue()  // wait for the process to complete

    // A nonzero exit status or empty output from 'file' is reported as an error string, not
    // thrown.
    if (status != 0 || output.size < 1)
      return "error encountered"  

    // All of the following case statements (if's) could be handled by 
    // regular expression.
    //
    // 'file' on Mac OS X recognizes some file types that 'file' on
    // Linux does not, so both sets of descriptions are checked.

    val str = output.head.filter(_ >= 0x20)

    if (str.endsWith("Mach-O 64-bit dynamically linked shared library " + system.arch))
        "sharedlib"
    else if (str.endsWith("Mach-O 64-bit executable " + system.arch))
        "binexe"
    else if (str.endsWith("directory"))
        "directory"
    else {
      // Strips the "path:" prefix that 'file' puts before its description, e.g. "/lib/x.so: ELF
      // 64-bit LSB shared object, ..." becomes "ELF 64-bit LSB shared object, ...", so the tests
      // below can use startsWith.
      val result = str.dropWhile(_ != ':').dropWhile(_ == ':').dropWhile(_.isWhitespace)

      // Linux specfic
      if (result.startsWith("ELF 64-bit LSB shared object"))
        "sharedlib"
      else if (result.startsWith("ELF 32-bit LSB shared object"))
        "sharedlib"
      else if (result.startsWith("ELF 64-bit LSB executable"))
        "binexe"

      // Max OS X specific
      else if (result.startsWith("Mach-O 64-bit bundle"))
        "sharedobj"
      else if (result.startsWith("Mach-O universal binary with")) {
        // Greater than zero, not >= 0, because the phrase can never be at index 0 of a string
        // starting with "Mach-O".
        if (result.indexOf("shared library") > 0)
          "sharedlib"
        else
          "binexe"  // assumption (likely incorrect)
      }

      else if (result.contains("Java archive"))
        "jar"
      // both Java archives and CASA applications are identifed as
      //  "Zip archive data" by the Unix 'file' command.  The following
      //  case statement makes a distinction between the two by checking
      //  the file name suffix (.jar).  The order of the case statements
      //  matters in this situtation  
      else if (result.startsWith("Zip archive data") && path.toString.endsWith(".jar"))
        "jar"
      else if (result.startsWith("XML 1.0 document"))
        "xml"

      // generic
      else if (result.contains("ASCII text"))
        "ascii"
      // 'file' on Max OS X seems to identify utf8 files as "UTF-8 Unicode text"
      else if (result.endsWith("UTF-8 Unicode text"))
        "utf8"
      // special case for python files on Max OS X 
      else if (result.startsWith("Python script, UTF-8"))
        "utf8"
      else if (result.contains("ar archive"))
        "staticlib"
      else if (result.startsWith("SQLite"))
        "sqlite"  
      // for both Linux & Mac OS X
      else if (result.contains("script text executable"))
        "script"

      else if (result.startsWith("DBase 3 data"))
        "dbase3"

      // as a bonus...let's add a couple more
      else if (result.startsWith("FITS image data"))
        "fits"
      else if (result.startsWith("gzip"))
        "gzip"

      // esoteric
      else if (result.startsWith("ISO-8859 text"))
        "iso-8859"
      else if (result.startsWith("8086 relocatable"))
        "8086"
      else if (result.startsWith("International EBCDIC text"))
        "ebcdic"

      // if all else fails, return the message string reported by 'file'
      else if (result.size > 0)
        result

      else 
        "internal error"   
    }
  }

  /**
   * Copy the current file to a new file.  Actual copy will not occur 
   * if the source is neither a regular file nor a symbolic link, or if
   * the destination is not a directory nor is the parent of the
   * destination a directory.
   *
   * @param dest  the destination as either:
   *              (a) destination filename (optionally including full directory path)
   *              (b) a directory to where the file will be copied
   * @return true if the copy succeeds, otherwise false
   */
  def copy(dest: Path): Boolean = {

    if (!Files.isRegularFile(path) && !Files.isSymbolicLink(path)) return false
    if (!Files.isDirectory(dest) && !Files.isDirectory(dest.toAbsolutePath.getParent)) return false

    // When dest is a directory, the file keeps its own name inside it.
    val ndest = if (Files.isDirectory(dest)) {
      dest.resolve(path.getFileName)
    } else {
      dest
    }

    // Files.copy is called without REPLACE_EXISTING, so an existing target would make it fail;
    // removing it first lets the copy overwrite, unless it is the source itself, which Files.copy
    // then leaves as it is. A non-empty directory at ndest cannot be deleted and yields false.
    Try(Files.exists(ndest) && Files.isSameFile(path, ndest) || Files.deleteIfExists(ndest)) match {
      case Success(x) =>
      case _          => return false
    }

    Try(Files.copy(path, ndest)) match {
      case Success(x) => 
        // Files.copy will copy the permissions from the source to the 
        //  destination, however, the user write permissions is not
        //  guaranteed.  This is problematic is the file is to be later
        //  overwritten. To correct this, we add user write permissions
        //  to the newly copied file.
        val perms = Files.getPosixFilePermissions(ndest)
        perms.add(PosixFilePermission.OWNER_WRITE)
        Files.setPosixFilePermissions(ndest, perms)
        true

      case Failure(_) => false
    }
  }

  /**
   * Copy the current file to a new file only if the new file does not
   * currently exist.  No error results if the intended destination file 
   * exists.
   *
   * @param dest  the destination as either:
   *              (a) destination filename (optionally including full directory path)
   *              (b) a directory to where the file will be copied
   * @return true if the copy succeeds or if the file does exit already
   *              , otherwise false (if the file will not exst for any reason)
   */
  def copyNoOverwrite(dest: Path): Boolean = {
    if (!Files.exists(dest)) {
      // if dest doesn't exist, then we can try copying to it
      copy(dest)

    } else if (Files.isDirectory(dest)) {
      // but if it is a directory:
      val f = dest.resolve(path.getFileName)
      // An existing regular file with the same name counts as success even if its contents differ
      // from the source.
      if (Files.isRegularFile(f)) true else copy(dest)

    } else {
      // Reached when dest exists but is neither a directory nor a regular file, so copy decides
      // the outcome.
      if (Files.isRegularFile(dest)) true else copy(dest)
    }
  }

  def ldd(): Option[Set[Path]] = {
    if (!Files.isRegularFile(path)) 
      return None

    def linuxCollect(acc: Set[Path], line: String): Set[Path] = {
      val pieces = line.split("=>")
      // Linux ldd lines look like "libc.so.6 => /lib/libc.so.6 (0x7f...)"; the text after "=>"
      // begins with a space, hence " not found" with a leading blank and the dropWhile below. The
      // path, which may hold spaces, runs up to its load address.
      if (pieces.size == 2 && !pieces(1).startsWith(" not found")) {
        val name = pieces(1).dropWhile(_.isSpaceChar)
                            .split(" \\(0x").head
        // one more little hitch/hack here.  If the object file doesn't 
        // explicitly depend on something, ldd will list the dependency as
        // linux-vdso.so.x and provide some hexidecimal number where a 
        // pathname would normally appear.
        if (name.startsWith("(0x"))
          acc
        else
          acc + Paths.get(name)
      } 
      else acc
    }

    def osxCollect(acc: Set[Path], line: String): Set[Path] = {
      val tline = line.trim
      // otool -L lines look like "\t/usr/lib/libSystem.B.dylib (compatibility version ...)"; the
      // path is everything before " (compatibility" after trimming.
      acc + Paths.get(tline.split(" \\(compatibility").head)
    }

    val con_path = canonicalPath
    var output: List[String] = List()
    var errors: List[String] = List()

    val io = new ProcessIO(
      in  => in.close(),
      out => { 
                output = scala.io.Source.fromInputStream(out).getLines.toList
                out.close() },
      err => { 
                errors = scala.io.Source.fromInputStream(err).getLines.toList
                err.close()  }
    )

    // Any OS whose name does not start with "Linux" is handled with otool.
    val (preprocess, process, collect) = if (System.getProperty("os.name").startsWith("Linux")) {
      (identity[List[String]]_, Process(Seq("ldd", con_path.toString)), linuxCollect _)
    } else {
      // skip first two lines of otool output
      (( (x: List[String]) => x.drop(2) ), Process(Seq("otool", "-L", con_path.toString)), osxCollect _)    
    }

    val proc = process.run(io)
    val status = proc.exitValue()  // wait for the process to complete

    if (status != 0 || output.size < 1)
      None
    else 
      // Collecting into a Set drops libraries that are listed more than once.
      Some(preprocess(output).foldLeft(Set[Path]())(collect))
  }
}

object file {
  def apply(path: Path): file = new file(path)
}
