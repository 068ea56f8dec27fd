/*
 * Builds Template values under cloud-template; every environment gets the same bare map, holding
 * one Project template, and one fixed home.space root.
 */
package insight.fs.template

import insight.cloud._
import insight.mustache._

object SubnetTemplate {
  
  def mk (path: String): Template = Template (s"cloud-template/$path")
  
  val bare : Map [String,Template] = Seq (
	"Project"
  ).map (p => (p -> Template (s"cloud-template/bare/$p"))).toMap
  
  def files (env: Environment) : Map [String, Template] = bare
  
  def root (env: Environment) : Template = Template ("cloud-template/bare/home.space")
}
