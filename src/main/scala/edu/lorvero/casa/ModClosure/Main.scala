/*
 * Bundles a module directory with the shared libraries it needs from outside itself and re-points
 * its binaries at the copies. `main` reads the arguments and copies the outside dependencies of
 * each `bin` executable into one library directory. For each module it then repeats a cycle:
 * `external_dependencies` lists outside references, and `update_loader_paths` copies them and
 * rewrites them. On macOS the rewrite goes through `install_name_tool`; on Linux it goes through
 * `chrpath` RPATH edits. The cycle stops once a pass sees the same set again.
 */
package edu.lorvero.casa.ModClosure
import edu.lorvero.os.{file, traverse}

object Main {
    import java.nio.file.{Path, Paths, Files}

    /**
     * True only for kinds "sharedobj" and "sharedlib", so executables ("binexe") are left out here
     * even though `external_dependencies` scans them.
     */
    def binary_file( f: Path ): Boolean = {
      val k = file(f).kind()
      k == "sharedobj" || k == "sharedlib"
    }

    /**
     * Matched as file-name suffixes in `external_dependencies`. The list is empty on Linux, so
     * there only path-prefix exclusions apply.
     */
    val filename_exclusions =
        if( System.getProperty("os.name").startsWith("Linux") )
          Seq[String]()
        else
          Seq( "libBLAS.dylib", "libLAPACK.dylib", "libSystem.B.dylib" )

    /**
     * Curried so `main` can fix the exclusions once. It unions `ldd()` of every library and
     * executable under the canonical path, and a `None` listing adds nothing. It then drops
     * "@"-prefixed references and references inside the module, using Path.startsWith, which
     * compares whole components. For example, with canonical /opt/mod, /opt/mod/lib/x.so is
     * dropped but /opt/mod2/x.so is kept. On Linux, /usr/lib64/libz.so.1 is removed by the
     * "/usr/lib64/libz" prefix.
     */
    def external_dependencies( path_exclusions: Seq[String] )( path: Path ): Set[Path] = {
        val canonical = file(path).canonicalPath()
        val libraries = traverse()( canonical ) map {
            file(_)
        } filter { f =>
            val k = f.kind()
            k == "sharedlib" || k == "sharedobj" || k == "binexe"
        }
        // a set of libraries referenced by both libraries and executables in this module
        val all_referenced_libraries = libraries.foldLeft( Set[Path]() ) {
            (acc, bin) => acc ++ bin.ldd().getOrElse(Set.empty[Path])
        }
        // remove any internal references
        val external_references = all_referenced_libraries.filterNot( r =>
            r.toString.startsWith("@") || r.startsWith( canonical ) )
        // Remove any reference that ends with a file name exclusion or starts with a path exclusion.
        val filtered_references = external_references.filterNot( p =>
            filename_exclusions.exists( x => p.toString.endsWith( x ) ) ||
            path_exclusions.exists( x => p.toString.startsWith( x ) ) )
        filtered_references
    }

    /**
     * Run a system command (no shell: no pipes, etc.)
     *
     * @param command the command to run, as the program and its arguments
     *
     * @return true if exit status is good
     */
    def run_system_command( command: Seq[String] ): Boolean = {
        import scala.sys.process.{Process,ProcessIO}
        import scala.io.Source

        // These are set from the ProcessIO reader threads; `exitValue` waits for the process and
        // joins those threads, so both lists are filled before the result is built.
        var output: List[String] = Nil
        var errors: List[String] = Nil

        def slurp( stdout: java.io.InputStream ) {
            output = Source.fromInputStream(stdout).getLines.toList
            stdout.close()
        }
        def complain( stderr: java.io.InputStream ) {
            errors = Source.fromInputStream(stderr).getLines.toList
            stderr.close()
        }
        def ignore( stdin: java.io.OutputStream ) { stdin.close() }

        // Standard input is closed at once, so the command sees end of input instead of waiting.
        val proc = Process(command).run( new ProcessIO( ignore, slurp, complain ) )
        val status = proc.exitValue()

        // Any line on stderr counts as failure even when the exit status is 0. The RPATH filter in
        // `main` relies on this to pick binaries.
        status == 0 && errors.size <= 0
    }

    /**
     * Works like `run_system_command` but also returns the stdout and stderr lines; `main` parses
     * the stdout lines when preserving relative RPATH entries.
     */
    def run_system_command_with_output( command: Seq[String] ): (Boolean, List[String], List[String]) = {
        import scala.sys.process.{Process,ProcessIO}
        import scala.io.Source

        var output: List[String] = Nil
        var errors: List[String] = Nil

        def slurp( stdout: java.io.InputStream ) {
            output = Source.fromInputStream(stdout).getLines.toList
            stdout.close()
        }
        def complain( stderr: java.io.InputStream ) {
            errors = Source.fromInputStream(stderr).getLines.toList
            stderr.close()
        }
        def ignore( stdin: java.io.OutputStream ) { stdin.close() }

        val proc = Process(command).run( new ProcessIO( ignore, slurp, complain ) )
        val status = proc.exitValue()

        ( status == 0 && errors.size <= 0, output, errors )
    }

    /**
     * Compares by file name only. If "libx.so" was copied, both /a/libx.so and /b/libx.so are
     * removed.
     */
    def difference( files: Set[Path], copied: Set[String] ): Set[Path] =
        files.filter( p => !copied.contains( p.getFileName.toString ) )

    /**
     * Does nothing on Linux and reports success; elsewhere it sets the copied library's install id
     * to its bare file name.
     */
    def update_binding_id( target: Path ): Boolean = {
        if( System.getProperty("os.name").startsWith("Linux") )
            true
        else
            run_system_command( Seq( "install_name_tool", "-id", target.getFileName.toString, target.toString ) )
    }

    def update_binding_path( binary: Path, target: Path ): Boolean = {
        if( System.getProperty("os.name").startsWith("Linux") )
            true
        else
            run_system_command( Seq( "install_name_tool", "-change", target.toString, "@rpath/" + target.getFileName, binary.toString ) )
    }

    /**
     * Returns None when no outside references remain, or Some of the set left unresolved.
     * `copied_previously` carries file names across recursive calls so they are not rewritten
     * twice.
     */
    def update_loader_paths( path_exclusions: Seq[String] )( copied_previously: Set[String] )
            ( extern_refs: Set[Path], module: Path, libdir: Path ): Option[Set[Path]] = {
        println("update w/ " + extern_refs.size)
        // copy the external references
        val copies: Set[String] = extern_refs.toList.foldLeft(Set.empty[String]) { (acc, ref) =>
          val name = ref.getFileName
          // A name joins `copies` only when the copy and the id update both succeed.
          if (file(ref).copyNoOverwrite(libdir) && update_binding_id(libdir.resolve(name))) acc + name.toString else acc
        }
        // update the external references
        if( (extern_refs.map( p => p.getFileName.toString ) diff copies).size == 0 ) {
            val canonical = file(module).canonicalPath()
            // Only shared libraries and objects get their bindings rewritten, because of
            // `binary_file`.
            val failures = traverse()( canonical ).filter { f =>
              binary_file(f)
            }.map { b => b -> file(b).ldd() }.map {
                case (f, Some(deps)) =>
                  // For each binary, it takes the references it actually lists and drops names
                  // copied in earlier rounds. Each rewrite that fails is recorded as
                  // "binary(ref)".
                  difference( extern_refs.intersect(deps), copied_previously ).foldLeft(Set.empty[String]) {
                    (acc, ref) =>
                      if( update_binding_path( f, ref ) ) acc
                      else acc + s"${f}(${ref})"
                  }
                // a listing that fails leaves nothing to rewrite, as in external_dependencies
                case (_, None) => Set.empty[String]
            }.fold(Set.empty[String])(_ union _)
            if( failures.size == 0 ) {
                // Names accumulate across recursion so `difference` can drop references already
                // handled.
                val total_copied = copied_previously union copies
                // now that some external references have been resolved and 
                // copied, assemble a new list of external references and
                // start again.
                val new_extern_refs = external_dependencies( path_exclusions )( module )
                val remaining = difference( new_extern_refs, total_copied )
                println( "          " + remaining.size + " remaining" )
                println( "          " + remaining.mkString(", ") )
                // The recursion ends in one of three ways: nothing remains; the remaining set
                // equals this call's input, meaning no progress, so it stops with Some; or it
                // recurses with the remaining set and the grown name set.
                if( remaining.size == 0 )
                    None
                else if( remaining == extern_refs )
                    Some(remaining)
                else
                    update_loader_paths( path_exclusions )( total_copied )( remaining, module, libdir )
            } else {
                println( "binding update failed: " + failures.mkString(", ") )
                // When any rewrite fails, the whole input set is reported as unresolved.
                Some(extern_refs)
            }
        } else {
            println("copy failed")
            println(extern_refs.map( p => p.getFileName.toString ) diff copies mkString(", "))
            Some(extern_refs)
        }
    }

    /**
     * Arguments take these forms: "lib=DIR", "exclude=A:B", "--preserve-relative-paths", and any
     * argument naming an existing directory, which is taken as a module.
     */
    def main(args: Array[String]) {
        // Each entry is a prefix tested against a reference's full path string.
        val apriori_path_exclusions =
            if( System.getProperty("os.name").startsWith("Linux" ) )
                Seq(
                    "/lib64/librt",
                    "/lib64/libz",
                    "/usr/lib64/libz",  // be more precise
                    "/lib64/libdl",
    		        "/usr/lib64/libdl",
                    "/lib64/libselinux",
                    "/lib64/libgcc",
                    "/lib/libm.so",  // be more precise
                    "/lib64/libm.so",  // be more precise
                    "/lib64/libc",  // be more precise
                    "/lib64/libresolv",
                    "/lib64/libk5crypto",
                    "/lib64/libnsl",
                    "/lib64/libcrypto",
                    "/lib64/libcom_err",
                    "/lib64/libkrb5",
                    "/usr/lib64/libgfortran",
                    "/lib64/libgfortran",
                    "/lib64/libstdc++.so.6",
                    "/usr/lib/libstdc++.so.6",
                    "/usr/lib64/libstdc++.so.6",  // be more precise
                    "/usr/lib/libpthread",
                    "/usr/lib64/libpthread",
                    "/lib64/libpthread"
                  )
              else
                  Seq( "/System/Library/Frameworks/" )
        // scan the arguments: look for a 'path/to/library/directory'
        val arg_lib = args.filter( _ startsWith "lib=" ).map(_.drop(4)).map(Paths.get(_)).filter { p =>
            // An existing parent is enough because the directory is created later with
            // createDirectory, which makes only one level. A bare name's parent is the working
            // directory.
            Files.isDirectory(p) || Files.isDirectory(p.toAbsolutePath.getParent)
        }.headOption
        // scan the arguments: look for a 'path/to/module'
        val modules = args.map(Paths.get(_)).filter(Files.isDirectory(_)).toList
        // scan the arguments: look for a 'path/to/module/bin'
        val bin_dirs = modules.flatMap( x => traverse()(x).filter(dir=>Files.isDirectory(dir) && dir.getFileName.toString=="bin").headOption)
        // scan the arguments: look for a 'path/to/module/lib'
        val lib_dirs = modules.flatMap( x => traverse()(x).filter(dir=>Files.isDirectory(dir) && dir.getFileName.toString=="lib").headOption)
        // get the list of path exclusion patterns
        val arg_exclude: Array[String] = args.filter( _ startsWith "exclude=" ).flatMap( _.drop(8).split(":") )
        val preserve_rel_paths = args.contains("--preserve-relative-paths")
        val path_exclusions = apriori_path_exclusions ++ arg_exclude

        // This fails as an AssertionError when executables exist but there is no lib= argument and
        // no "lib" directory.
        assert( bin_dirs.size == 0 || arg_lib.isDefined || lib_dirs.size > 0, "must specify a library (lib=...) when module has no 'lib' directory")
        
        if( bin_dirs.size > 0 ) {
            // A lib= argument takes precedence over any found "lib" directory; the assert above
            // keeps this list non-empty.
            val primary_libdir = (arg_lib.toList ++ lib_dirs ).head
            if( !Files.exists( primary_libdir ) ) Files.createDirectory( primary_libdir )
            bin_dirs.foreach { dir =>
                // Executables only have their dependencies copied at this stage; binding rewrites
                // happen in the per-module pass below.
                val bins = traverse()(dir).filter(x=>file(x).kind()=="binexe")
                println( file(dir) relativeTo primary_libdir )
                bins.foreach { binary =>
                    val deps = external_dependencies(path_exclusions)(binary)
                    deps foreach { file(_).copyNoOverwrite( primary_libdir ) }
                }
            }
        }

        // Each module is paired with the lib= directory, else with its own 'lib' directory; a
        // module left without one is dropped.
        val mod_deps = modules.flatMap( m => (arg_lib.toList ++ lib_dirs.filter( _ startsWith m )).headOption.map( m -> _ ) ).map { case (dir, libdir) =>
            // We have found wrongly determined 'external' dependencies which reference the
            // module they are supposed to be external to.  Cycle through update attempts
            // until there is no change.  We'll start 'prev_external_deps' with something 'false'.
            List.range(1, 50, 1).foldLeft( Set(Paths.get("non-existant library name")) ) { (prev_external_deps, attempt) =>
                if( prev_external_deps.size > 0 ) {
                    val ex_deps = external_dependencies(path_exclusions)(dir)
                    // An unchanged set means the last pass made no progress, so returning empty
                    // stops the cycle.
                    if( ex_deps != prev_external_deps ) {
                        val unresolved_external_deps = update_loader_paths( path_exclusions )( Set.empty[String] )( ex_deps, dir, libdir )
                        println( attempt + ": remaining unresolved " + unresolved_external_deps.size )
                        println( unresolved_external_deps.mkString(", ") )
                        if( System.getProperty("os.name").startsWith("Linux" ) ) {
                            // adjust RPATH for remaining binaries
                            val bins_with_rpath = traverse()(dir).map(file(_)).filter { f =>
                                val k = f.kind()
                                (k=="sharedobj" || k=="sharedlib") && 
                                run_system_command( Seq( "chrpath", "-l", f.toString ) )
                            }
                            bins_with_rpath foreach { b =>
                                // The command runs without a shell, so "$ORIGIN" reaches chrpath
                                // literally. An empty relative path gives a plain "$ORIGIN".
                                val rp = {  // replacement_path
                                    val rel = b relativeTo libdir
                                    if( rel.toString.length > 0 )
                                        "$ORIGIN/" + rel
                                    else
                                        "$ORIGIN"
                                }
                                // This parses the first output line, for example "x.so:
                                // RPATH=$ORIGIN/a:/usr/lib". Splitting on "=" must give exactly
                                // two parts. Only the "$ORIGIN/a" entry is kept, rp is added, and
                                // the result is de-duplicated and joined with ":".
                                val new_rpath = if( preserve_rel_paths ) {
                                  val (status, out, _) = run_system_command_with_output( Seq( "chrpath", "-l", b.toString ) )
                                  if( status ) {
                                    val rpout = out.head.split("=")
                                    if( rpout.length != 2 ) rp else {
                                      val rpath_list = rpout(1).split(":")
                                      (rpath_list.filter( _.startsWith("$ORIGIN") ) :+ rp).distinct.mkString(":")
                                    }
                                  } else rp
                                } else rp
                                // A failure is only printed, and the remaining binaries are still
                                // processed.
                                if( !run_system_command( Seq( "chrpath", "-r", new_rpath, b.toString ) ) )
                                    println( "rpath update failed: " + b )
                            }
                        }
                        // This becomes `prev_external_deps` for the next attempt.
                        ex_deps
                    } else
                        Set.empty[Path]
                } else
                    Set.empty[Path]
            }
        }
        
        // Prints a closing summary of the module and library directories that were found.
        println( "--------------------------------------------------------------------------------" )
        println( "module directories:\t\t" + modules.mkString(", ") )
        println( "library directory paths:\t" + lib_dirs.mkString(", ") )
    }
}
