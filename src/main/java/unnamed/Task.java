package unnamed;

public abstract class Task 
{
   public Object result;
   
   public Task(Object result) 
   {
      
   }
   
   public abstract void execute();
}
