/*
 * Callback whose result field is set by a producer before execute runs.
 */
package unnamed;

public abstract class Task 
{
   public Object result;
   
   public Task(Object owner) 
   {
      
   }
   
   public abstract void execute();
}
