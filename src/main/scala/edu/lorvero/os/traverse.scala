/*
 * Walks a file tree from a starting path and returns its entries as a lazy Stream[Path], so the
 * walk only goes as far as the caller reads. apply turns the options into a set and picks one of
 * six private walkers: breadth-first, pre-order or post-order, each with or without a set of
 * canonical paths that skips directories already entered. The depth-first walkers keep a stack of
 * child sets not yet visited. They push a set when they step into a child and pop one when they
 * step back through getParentFile. The breadth-first walkers instead keep the current level plus
 * the directories whose listings form the next level. Every walker lists children through
 * list_files and treats a symlink as a leaf unless FollowLinks is set and the link reaches a
 * directory.
 */
package edu.lorvero.os
import java.nio.file.Files.isSymbolicLink
import java.nio.file.Files.isDirectory
import java.nio.file.Files.isRegularFile
import java.nio.file.Paths
import java.nio.file.Path
import java.io.File

object traverse {
  /**
   * BreadthFirst wins over PreOrder when both are given, and with neither the walk is post-order;
   * AvoidCycles and FollowLinks combine with any order.
   */
  object Options extends Enumeration {
    val AvoidCycles, PreOrder, BreadthFirst, FollowLinks = Value
  }
  /**
   * File.listFiles returns null for a non-directory or an unreadable directory, so both give an
   * empty set; being a Set, sibling order is the set's iteration order, not name order.
   */
  private def list_files( f : File ) : Set[File] = {
    val result = f.listFiles()
    if ( result == null ) {
      Set()
    } else {
      result.toSet
    }
  }
  /**
   * The head of children_stack holds current's children still to visit, and each deeper set
   * belongs to an ancestor; a directory is emitted only once its set is empty, so it follows all
   * its contents. Example: root holding file a starts with [{a}], steps into a with [{}, {}],
   * emits a and pops to root with [{}], then emits root and pops to an empty stack.
   */
  private def postorder(options : Set[Options.Value], current : File, children_stack : Seq[Set[File]]) : Stream[Path] = {
    // Checked before current is used, since once the root is finished current is the root's
    // getParentFile, which can be null.
    if ( children_stack.size == 0 ) {
      Stream.empty[Path]
    } else {
      val path = Paths.get( current.toString )
      // A link is a leaf unless FollowLinks is set and it reaches a directory; then it falls to
      // the directory branch and its target's children are walked. A broken link is also a leaf
      // here.
      if ( isSymbolicLink( path ) &&
           (!options.contains( Options.FollowLinks ) ||
            !isDirectory( path ) ) ) {
        path #:: postorder( options, current.getParentFile, children_stack.tail )
      } else if ( isRegularFile( path ) ) {
        path #:: postorder( options, current.getParentFile, children_stack.tail )
      } else if ( isDirectory( path ) ) {
        val children = children_stack.head
        if ( children.size == 0 ) {
          // Stepping back pops this directory's finished set, so the head is again the parent's
          // remaining children.
          path #:: postorder( options, current.getParentFile, children_stack.tail )
        } else {
          val nextChild = children.head
          // Building the child under current makes its getParentFile return current, which the
          // step back relies on.
          val nextChildPath = new File( current, nextChild.getName )
          // The child's own listing goes on top, above the parent's set minus that child, so each
          // child is visited once; a plain file's listing is empty and is simply popped again.
          postorder( options,
                       nextChildPath,
                       list_files( nextChildPath ) +:
                           (children - nextChild ) +:
                           children_stack.tail )
        }
      } else {
        // A special file, or an entry gone since its directory was listed, is skipped.
        postorder( options, current.getParentFile, children_stack.tail )
      }
    }
  }
  // first_pass is false when returning to a directory, as in preorder
  private def postorder_acyclic(first_pass : Boolean, options : Set[Options.Value],
                                current : File, children_stack : Seq[Set[File]],
                                repeat : Set[String]) : Stream[Path] = {
    // repeat only grows over the whole walk, not just the current branch: each directory stepped
    // into from has its canonical path added, so a directory reached again later by any route is
    // skipped, not only on a true cycle.
    if ( children_stack.size == 0 ) {
      Stream.empty[Path]
    } else {
      val path = Paths.get( current.toString )
      // getCanonicalPath resolves links and dot segments, so two routes to one directory give the
      // same key.
      val conpath = current.getCanonicalPath
      // Only checked on arrival: on the way back the parent is already in repeat but must still be
      // emitted.
      if ( first_pass && repeat.contains( conpath ) ) {
        postorder_acyclic( false, options, current.getParentFile, children_stack.tail, repeat )
      } else if ( isSymbolicLink( path ) &&
           (!options.contains( Options.FollowLinks ) ||
            !isDirectory( path ) ) ) {
        path #:: postorder_acyclic( false, options, current.getParentFile, children_stack.tail, repeat )
      } else if ( isRegularFile( path ) ) {
        path #:: postorder_acyclic( false, options, current.getParentFile, children_stack.tail, repeat )
      } else if ( isDirectory( path ) ) {
        val children = children_stack.head
        if ( children.size == 0 ) {
          // An empty directory is emitted but never added to repeat, since only stepping into a
          // child adds a path.
          path #:: postorder_acyclic( false, options, current.getParentFile, children_stack.tail, repeat )
        } else {
          val nextChild = children.head
          val nextChildPath = new File( current, nextChild.getName )
          postorder_acyclic( true, options,
                             nextChildPath,
                             list_files( nextChildPath ) +:
                                 (children - nextChild ) +:
                                 children_stack.tail,
                            repeat + conpath )
        }
      } else {
        postorder_acyclic( false, options, current.getParentFile, children_stack.tail, repeat )
      }
    }
  }
  // first_pass is false when returning to a directory that was already emitted
  private def preorder(first_pass : Boolean, options : Set[Options.Value],
                       current : File, children_stack : Seq[Set[File]]) : Stream[Path] = {
    // Uses the same stack as postorder, but a directory is emitted on arrival, while first_pass is
    // true, and passed over each time the walk returns to it.
    if ( children_stack.size == 0 ) {
      Stream.empty[Path]
    } else {
      val path = Paths.get( current.toString )
      if ( isSymbolicLink( path ) &&
           (!options.contains( Options.FollowLinks ) ||
            !isDirectory( path ) ) ) {
        path #:: preorder( false, options, current.getParentFile, children_stack.tail )
      } else if ( isRegularFile( path ) ) {
        path #:: preorder( false, options, current.getParentFile, children_stack.tail )
      } else if ( isDirectory( path ) ) {
        val children = children_stack.head
        if ( children.size == 0 ) {
          // An empty directory reached just now is emitted; one reached again after its last child
          // was already emitted on arrival.
          if ( first_pass ) {
            path #:: preorder( false, options, current.getParentFile, children_stack.tail )
          } else {
            preorder( false, options, current.getParentFile, children_stack.tail )
          }
        } else {
          val nextChild = children.head
          val nextChildPath = new File( current, nextChild.getName )
          if ( first_pass ) {
            // A directory with children is emitted together with the step into its first child;
            // its later children are reached on returns with first_pass false, so it is not
            // emitted twice.
            path #:: preorder( true, options, nextChildPath,
                               list_files( nextChildPath ) +:
                               (children - nextChild ) +:
                               children_stack.tail )
          } else {
            preorder( true, options, nextChildPath,
                      list_files( nextChildPath ) +:
                      (children - nextChild ) +:
                      children_stack.tail )
          }
        }
      } else {
        // A special file, or an entry gone since its directory was listed, is skipped.
        preorder( false, options, current.getParentFile, children_stack.tail )
      }
    }
  }
  private def preorder_acyclic(first_pass : Boolean, options : Set[Options.Value],
                               current : File, children_stack : Seq[Set[File]],
                               repeat : Set[String]) : Stream[Path] = {
    if ( children_stack.size == 0 ) {
      Stream.empty[Path]
    } else {
      val path = Paths.get( current.toString )
      val conpath = current.getCanonicalPath
      // Here conpath is added on every first arrival at a directory, empty or not, so unlike
      // postorder_acyclic an empty directory reached twice is emitted once.
      if ( first_pass && repeat.contains( conpath ) ) {
        preorder_acyclic( false, options, current.getParentFile, children_stack.tail, repeat )
      } else if ( isSymbolicLink( path ) &&
           (!options.contains( Options.FollowLinks ) ||
            !isDirectory( path ) ) ) {
        path #:: preorder_acyclic( false, options, current.getParentFile, children_stack.tail, repeat )
      } else if ( isRegularFile( path ) ) {
        path #:: preorder_acyclic( false, options, current.getParentFile, children_stack.tail, repeat )
      } else if ( isDirectory( path ) ) {
        val children = children_stack.head
        if ( children.size == 0 ) {
          if ( first_pass ) {
            path #:: preorder_acyclic( false, options, current.getParentFile, children_stack.tail, repeat + conpath )
          } else {
            preorder_acyclic( false, options, current.getParentFile, children_stack.tail, repeat )
          }
        } else {
          val nextChild = children.head
          val nextChildPath = new File( current, nextChild.getName )
          if ( first_pass ) {
            path #:: preorder_acyclic( true, options, nextChildPath,
                                       list_files( nextChildPath ) +:
                                       (children - nextChild ) +:
                                       children_stack.tail, repeat + conpath )
          } else {
            preorder_acyclic( true, options, nextChildPath,
                              list_files( nextChildPath ) +:
                              (children - nextChild ) +:
                              children_stack.tail, repeat )
          }
        }
      } else {
        preorder_acyclic( false, options, current.getParentFile, children_stack.tail, repeat )
      }
    }
  }
  /**
   * peer holds the entries of the current level not yet visited, and dirTodo the directories
   * already emitted from it; once peer is empty, all of dirTodo's listings become the next level.
   * Example: root holding dir d and file f gives root, then d and f in set order, then d's
   * contents.
   */
  private def breadthfirst(options : Set[Options.Value], state : (Set[File], Set[File])) : Stream[Path] = {
    state match {
      case ( peer, dirTodo ) =>
        if ( peer.size > 0 ) {
          val current = peer.head
          val path = Paths.get( current.toString )
          if ( isSymbolicLink( path ) &&
               (!options.contains( Options.FollowLinks ) ||
                !isDirectory( path ) ) ) {
            path #:: breadthfirst( options, ( peer - current, dirTodo ) )
          } else if ( isRegularFile( path ) ) {
            path #:: breadthfirst( options, ( peer - current, dirTodo ) )
          } else if ( isDirectory( path ) ) {
            // A followed link to a directory also lands here, and its target is listed for the
            // next level.
            path #:: breadthfirst( options, ( peer - current, dirTodo + current ) )
          } else {
            breadthfirst( options, ( peer.tail, dirTodo ) )
          }
        } else if ( dirTodo.size > 0 ) {
          // Merging into one Set drops entries equal as File and keeps no order between the
          // listings.
          breadthfirst( options, ( dirTodo.foldLeft( Set[File]() )( (sum, f) => sum ++ list_files( f ) ), Set[File]() ) )
        } else {
          Stream.empty[Path]
        }
    }
  }
  private def breadthfirst_acyclic(options : Set[Options.Value],
                                   state : (Set[File], Set[File]),
                                   repeat : Set[String]) : Stream[Path] = {
    state match {
      case ( peer, dirTodo ) =>
        if ( peer.size > 0 ) {
          val current = peer.head
          val path = Paths.get( current.toString )
          val conpath = current.getCanonicalPath
          // Any entry whose canonical path was already emitted as a directory is skipped, whether
          // it was met at an earlier level or earlier in this one.
          if ( repeat.contains( conpath ) ) {
            breadthfirst_acyclic( options, ( peer - current, dirTodo ), repeat )
          } else if ( isSymbolicLink( path ) &&
               (!options.contains( Options.FollowLinks ) ||
                !isDirectory( path ) ) ) {
            path #:: breadthfirst_acyclic( options, ( peer - current, dirTodo ), repeat )
          } else if ( isRegularFile( path ) ) {
            path #:: breadthfirst_acyclic( options, ( peer - current, dirTodo ), repeat )
          } else if ( isDirectory( path ) ) {
            path #:: breadthfirst_acyclic( options, ( peer - current, dirTodo + current ), repeat + conpath )
          } else {
            breadthfirst_acyclic( options, ( peer.tail, dirTodo ), repeat )
          }
        } else if ( dirTodo.size > 0 ) {
          breadthfirst_acyclic( options, ( dirTodo.foldLeft( Set[File]() )( (sum, f) => sum ++ list_files( f ) ),  Set[File]() ), repeat )
        } else {
          Stream.empty[Path]
        }
    }
  }
  /**
   * Options come first and the path second, so one option list can be fixed and reused over many
   * roots. The depth-first walkers start with a one-set stack, so they end once the root is
   * finished. A plain file as p yields just p, and a missing or special p yields an empty stream.
   */
  def apply( args: Options.Value* )( p: Path ) : Stream[Path] = {
    val options = args.toSet
    val cur = new File( p.toString )
    if ( options.contains( Options.AvoidCycles ) ) {
      if ( options.contains( Options.BreadthFirst ) ) {
        breadthfirst_acyclic( options, ( Set[File]( cur ), Set[File]() ), Set[String]() )
      } else if ( options.contains( Options.PreOrder ) ) {
        preorder_acyclic( true, options, cur, List( list_files( cur ) ), Set[String]() )
      } else {
        postorder_acyclic( true, options, cur, List( list_files( cur ) ), Set[String]() )
      }
    } else {
      if ( options.contains( Options.BreadthFirst ) ) {
        breadthfirst( options, ( Set[File]( cur ), Set[File]() ) )
      } else if ( options.contains( Options.PreOrder ) ) {
        preorder( true, options, cur, List( list_files( cur ) ) )
      } else {
        postorder( options, cur, List( list_files( cur ) ) )
      }
    }
  }
}
